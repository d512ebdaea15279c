/*
 * Builds a form that posts a pay record's id, amount and real-pay flag to a configured action URL
 * for offline POS card payment. The real-pay check decides which id is posted. A missing actionUrl
 * parameter yields a message instead of the form. Notifications are not handled here: getFromBank
 * returns null.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;

import org.json.JSONObject;

public class ChinaPosPay extends AbstractPayInterface{


    @Override
    public String getPayHTML(JSONObject jRealPayRec) throws Exception {

        StringBuffer bufferLogs = new StringBuffer(" 中国银联线下POS支付接口开始:\n");

        String msg = "";
        boolean isRealPay = Boolean.FALSE;
        // Records recognised by RealPayRecordUtil post their outerId; all other records post their
        // payRecId.
        if (RealPayRecordUtil.isRealPayRec(jRealPayRec)) {
            isRealPay = Boolean.TRUE;
        }
        String paymentId = jRealPayRec.optString("paymentId");
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
        String actionUrl = "";
        // Only actionUrl is required; unlike the card gateway there is no signature or merchant
        // key.
        if (hm.containsKey("actionUrl")) {
            actionUrl = (String) hm.get("actionUrl");       //表单提交地址
            actionUrl = PaymentUtil.getHttpUrl(actionUrl,"/payment");
            String payRecId = isRealPay ? jRealPayRec.optString("outerId") : jRealPayRec.optString("payRecId");     //支付编号
            String needPayMoneyAmount = jRealPayRec.optString("needPayMoneyAmount");     //交易金额
            StringBuilder html = new StringBuilder();
            html.append("<form name='payOrderForm' id=\"payOrderForm\" target='_top' method='post' action='"+actionUrl+"'>");
            html.append("<input name='payRecId' type='hidden' value='"+payRecId+"'>");
            html.append("<input name='amount' type='hidden' value='"+needPayMoneyAmount+"'>");
            html.append("<input name='isRealPay' type='hidden' value='"+isRealPay+"'>");
            html.append("<input type='submit' id='chinaPayButton' name='submitBtn' style='cursor:pointer;'>");
            html.append("</form>");
            return html.toString();
        } else {
            bufferLogs.append("支付网关地址参数actionUrl没有配置，请与管理员联系\n");
            msg = "支付网关地址参数actionUrl没有配置，请与管理员联系！";
            return msg;
        }
    }

    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {
        // Returns null because this POS method takes no bank notifications here.
        return null;
    }
}

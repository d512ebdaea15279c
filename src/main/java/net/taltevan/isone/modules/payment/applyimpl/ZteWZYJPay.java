/*
 * Payment interface for exchange orders: the "payment" is a form that posts to the URL that
 * ExchangePushOrderTask.exchangeOrder returns for the order. Pay records that RealPayRecordUtil
 * marks as real (merged) records are passed to ZteWZYJPayRealPay instead. Bank return, refund and
 * query all return null, so nothing is processed back from the target.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.thirdinterface.zte.task.ExchangePushOrderTask;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 提交到兑换订单地址的支付接口
 */
public class ZteWZYJPay extends AbstractPayInterface {

    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        if (RealPayRecordUtil.isRealPayRec(payRec)) {
            return new ZteWZYJPayRealPay().getPayHTML(payRec);
        }

        String orderId = payRec.optString("orderId");
        // A blank orderId or an order that cannot be found yields an empty string, not a message.
        if (StringUtils.isBlank(orderId)) {
            return "";
        }

        JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);

        if (jOrder == null) {
            return "";
        }

        // exchangeOrder is called only after the order is confirmed to exist, and its result
        // becomes the form action.
        String orderUrl = ExchangePushOrderTask.exchangeOrder(orderId);

        StringBuilder html = new StringBuilder();
        html.append("<form name=\"payOrderForm\" id=\"payOrderForm\" method=\"post\" action=\"" + orderUrl + "\">");
        html = html.append("<input type='submit' name='submitForm' value='提交付款'>");
        html.append("</form>");
        return html.toString();
    }

    @Override
    public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs)
            throws Exception {
        return null;
    }

    @Override
    public JSONObject refund(JSONObject jPayRec) throws Exception {
        return null;
    }

    @Override
    public JSONObject query(JSONObject jPayRec) throws Exception {
        return null;
    }

}

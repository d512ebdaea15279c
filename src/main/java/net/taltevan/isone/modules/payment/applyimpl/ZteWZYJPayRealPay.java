/*
 * Handles a merged pay record that lists several orders in its comma-separated orderIds field,
 * building the same exchange-order form as the single-order interface. Only the first order id is
 * used: it is looked up, and exchangeOrder gives the form's action URL. Any failure to get a
 * usable order or URL returns an empty string. Bank return, refund and query return null.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.thirdinterface.zte.task.ExchangePushOrderTask;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 合并支付记录提交到兑换订单地址的支付接口
 */
public class ZteWZYJPayRealPay extends AbstractPayInterface {

    @Override
    public String getPayHTML(JSONObject payRec) throws Exception {
        String orderIds = payRec.optString("orderIds");
        if (StringUtils.isBlank(orderIds)) {
            return "";
        }

        // "a,b" uses "a" only. A value such as "," splits into an empty array, which skips the
        // lookup and then fails the blank-URL check.
        String[] array = orderIds.split(",");
        StringBuilder html = new StringBuilder();
        StringBuilder orderUrl = new StringBuilder();
        // 只取第一个订单
        if (array.length > 0) {
            String orderId = array[0];
            JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);

            if (jOrder == null) {
                return "";
            }
            orderUrl.append(ExchangePushOrderTask.exchangeOrder(orderId));
        }

        // Also catches exchangeOrder returning a blank URL, so no form is built without an action.
        if (StringUtils.isBlank(orderUrl.toString())) {
            return "";
        }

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

/*
 * Links a payment record id to its order id in the pigeon flex object store, and reads single
 * fields out of payment record JSON objects. The link is written and read under the same derived
 * key. The readers treat a null record as absent and return -1 for numbers or null for strings.
 */
package net.taltevan.isone.modules.order;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderPayRecUtil {
    /**
     * Resolved on each call through the static order service, so that service must be set before
     * any storage method here runs.
     */
    private static IPigeonEngine getPigeonEngine() {
        return IsoneOrderEngine.orderService.getPigeon();
    }

    /**
     * The writer and the reader both build the store key here, e.g. "PR1" becomes "PR1_2PayRec";
     * changing the suffix leaves links already saved unreachable.
     */
    private static String buildOrderPayRecId2OrderIdKey(String orderPayRecId){
        return orderPayRecId + "_2PayRec";
    }

    public static void addOrderPayRecId2OrderId(String orderPayRecId, String orderId) throws Exception {
        JSONObject aliasMap = new JSONObject();
        aliasMap.put("orderId", orderId);
        getPigeonEngine().getFlexObjectFactory().saveContent(buildOrderPayRecId2OrderIdKey(orderPayRecId), aliasMap.toString());
    }

    /**
     * Returns null when nothing or only blanks are stored; a stored object without orderId yields
     * an empty string instead.
     */
    public static String getOrderIdByOrderPayRecId(String orderPayRecId) throws Exception {
        String sAliasCode2IdObj = getPigeonEngine().getFlexObjectFactory().getContent(buildOrderPayRecId2OrderIdKey(orderPayRecId));
        if (StringUtils.isBlank(sAliasCode2IdObj)) {
            return null;
        }
        JSONObject jOrderIdObj = new JSONObject(sAliasCode2IdObj);
        return jOrderIdObj.optString("orderId");
    }

    /**
     * The record is the entry keyed by payRecId inside the order's pay records object; a missing
     * entry, or one that is not a JSON object, gives null.
     */
    public static JSONObject getPayRecInfoByPayRecId(JSONObject jOrder, String payRecId) throws Exception {
        if(jOrder == null || StringUtils.isBlank(payRecId)) return null;

        JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);

        if(jPayRecs == null) return null;

        return jPayRecs.optJSONObject(payRecId);
    }

    /**
     * Reads payTime from the first pay detail only: -1 means no record, no details, or a first
     * detail that is not an object, while a detail lacking payTime yields 0.
     */
    public static long getPayRecPayTime(JSONObject jPayRec) throws Exception {
        if(jPayRec == null) return -1L;

        JSONArray jPayDetails = OrderUtil.getPayDetails(jPayRec);

        if(jPayDetails == null || jPayDetails.length() == 0) return -1L;

        JSONObject jPayDetail = jPayDetails.optJSONObject(0);
        
        if(jPayDetail != null){
            return jPayDetail.optLong("payTime");
        }else {
            return -1L;
        }
    }

    /**
     * Goes through OrderPriceUtil, so a record whose isCancelPay is "Y" reports 0 whatever amount
     * it holds.
     */
    public static long getPayRecPayMoneyAmount(JSONObject jPayRec) throws Exception {
        if(jPayRec == null) return -1L;

        return OrderPriceUtil.getPriceLongValue(jPayRec, OrderPayPriceKey.payMoneyAmount);
    }

    /**
     * Here and in the readers below, a present record without the field yields an empty string,
     * not null.
     */
    public static String getPayRecOrderAliasCode(JSONObject jPayRec) throws Exception {
        if(jPayRec == null) return null;

        return jPayRec.optString("orderAliasCode");
    }

    public static String getPayRecOrderId(JSONObject jPayRec) throws Exception {
        if(jPayRec == null) return null;

        return jPayRec.optString("orderId");
    }

    public static String getPayRecPaymentId(JSONObject jPayRec) throws Exception {
        if(jPayRec == null) return null;

        return jPayRec.optString("paymentId");
    }

    public static String getPayRecPayInterfaceId(JSONObject jPayRec) throws Exception {
        if(jPayRec == null) return null;

        return jPayRec.optString("payInterfaceId");
    }

    public static String getPayRecId(JSONObject jPayRec) throws Exception {
        if(jPayRec == null) return null;

        return jPayRec.optString("payRecId");
    }
}

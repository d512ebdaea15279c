/*
 * Keeps per-wallet discount data on an order JSON under virtualDiscountInfo, with one entry per
 * VirtualType name holding a discount string and a discountAmount long. Writers create the
 * container lazily and replace any existing entry for the same type. Readers return null or 0 when
 * the order, container or entry is missing.
 */
package net.taltevan.isone.modules.order;

import org.json.JSONObject;

public class OrderVirtualUtil {
    public static enum VirtualType {
        eWallet, myWallet
    }

    public static JSONObject getVirtualDiscountInfo(JSONObject jOrder) throws Exception {
        if(null == jOrder)return jOrder;
        return jOrder.optJSONObject("virtualDiscountInfo");
    }

    /**
     * jOrder must be non-null: for a null order the getter returns null, and the put on the order
     * then fails.
     */
    public static void setVirtualDiscountInfo(JSONObject jOrder, VirtualType virtualType, String discount, long discountAmount) throws Exception {
       JSONObject jVirtualDiscountInfo = getVirtualDiscountInfo(jOrder);
       if(null == jVirtualDiscountInfo){
           jVirtualDiscountInfo = new JSONObject();
           jOrder.put("virtualDiscountInfo",jVirtualDiscountInfo);
       }

       JSONObject jOneVirtualDiscount = new JSONObject();
       jOneVirtualDiscount.put("discount",discount);
       jOneVirtualDiscount.put("discountAmount",discountAmount);
       jVirtualDiscountInfo.put(virtualType.name(),jOneVirtualDiscount);
    }

    public static JSONObject getVirtualDiscountInfo(JSONObject jOrder, VirtualType virtualType) throws Exception {
        JSONObject jVirtualDiscountInfo = getVirtualDiscountInfo(jOrder);
        if(null == jVirtualDiscountInfo)return jVirtualDiscountInfo;
        return jVirtualDiscountInfo.optJSONObject(virtualType.name());
    }

    public static String getVirtualDiscountRate(JSONObject jOrder, VirtualType virtualType) throws Exception {
        JSONObject jOneVirtualDiscountInfo = getVirtualDiscountInfo(jOrder,virtualType);
        if(null == jOneVirtualDiscountInfo)return null;
        // An entry without discount gives an empty string, not null.
        return jOneVirtualDiscountInfo.optString("discount");
    }

    public static long getVirtualDiscountAmount(JSONObject jOrder, VirtualType virtualType) throws Exception {
        JSONObject jVirtualDiscountInfo = getVirtualDiscountInfo(jOrder,virtualType);
        if(null == jVirtualDiscountInfo)return 0;
        return jVirtualDiscountInfo.optLong("discountAmount");
    }
}

/*
 * Removes HTML from each section of an order JSON object, in place. filterOrder runs one private
 * filter per section. Each filter reads its section through OrderUtil and returns untouched when
 * the section is absent. Otherwise it writes back a copy made by passing the section's JSON text
 * through TextUtil.cleanHTML and parsing the result again. Most sections go back through OrderUtil
 * setters that also take a user id: the section's own lastModifyUserId, or "u_0" when that is
 * blank. The sections are independent, so the filters' return values are ignored and their order
 * only decides which sections are done before a failure.
 */
package net.taltevan.isone.modules.order.impl;

import net.taltevan.isone.commons.TextUtil;
import net.taltevan.isone.modules.order.OrderUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalOrderContentGuard {
    /**
     * Returns the same instance it was given once all sections are rewritten; an exception from
     * any filter stops the remaining ones and propagates.
     */
    public static JSONObject filterOrder(JSONObject jOrder) throws Exception {
        filterOrderDeliveryInfo(jOrder);
        filterOrderDeliveryExtInfo(jOrder);
        filterOrderDeliveryPointInfo(jOrder);
        filterOrderInvoiceInfo(jOrder);
        filterOrderDescriptionInfo(jOrder);
        filterOrderLogisticsInfo(jOrder);
        filterOrderAttrsInfo(jOrder);
        filterOrderItemsInfo(jOrder);
        return jOrder;
    }

    private static JSONObject filterOrderItemsInfo(JSONObject jOrder) throws Exception {
        JSONObject jItems = OrderUtil.getOrderItems(jOrder);
        if(null == jItems) {
            return jOrder;
        }

        // The items setter takes no user id, unlike the other sections.
        OrderUtil.setOrderItems(jOrder, filterHTMLCode(jItems));
        return jOrder;
    }

    private static JSONObject filterOrderAttrsInfo(JSONObject jOrder) throws Exception {
        JSONObject jAttrs = OrderUtil.getOrderAttrs(jOrder);
        if(null == jAttrs) {
            return jOrder;
        }

        String lastModifyUserId = jAttrs.optString("lastModifyUserId");
        // Example: a missing lastModifyUserId makes optString return "", so the attributes are
        // written back with "u_0".
        OrderUtil.setOrderAttrs(jOrder, filterHTMLCode(jAttrs), StringUtils.isBlank(lastModifyUserId) ? "u_0" : lastModifyUserId);
        return jOrder;
    }

    private static JSONObject filterOrderLogisticsInfo(JSONObject jOrder) throws Exception {
        JSONObject jLogistics = OrderUtil.getLogisticsInfo(jOrder);
        if(null == jLogistics) {
            return jOrder;
        }

        String lastModifyUserId = jLogistics.optString("lastModifyUserId");
        OrderUtil.setLogisticsInfo(jOrder, filterHTMLCode(jLogistics), StringUtils.isBlank(lastModifyUserId) ? "u_0" : lastModifyUserId);
        return jOrder;
    }

    /**
     * Unlike most sections, the delivery point is not written through an OrderUtil setter, so no
     * user id goes with it.
     */
    private static JSONObject filterOrderDeliveryPointInfo(JSONObject jOrder) throws Exception {
        JSONObject jDeliveryPoint = OrderUtil.getDeliveryPointInfo(jOrder);
        if (null == jDeliveryPoint) {
            return jOrder;
        }
        // The delivery point is put back under "deliveryPoint" after HTML cleaning.
        jOrder.put("deliveryPoint", filterHTMLCode(jDeliveryPoint));
        return jOrder;
    }

    private static JSONObject filterOrderDescriptionInfo(JSONObject jOrder) throws Exception {
        JSONObject jDescription = OrderUtil.getOrderDescription(jOrder);
        if(null == jDescription) {
            return jOrder;
        }

        String lastModifyUserId = jDescription.optString("lastModifyUserId");
        OrderUtil.setOrderDescription(jOrder, filterHTMLCode(jDescription), StringUtils.isBlank(lastModifyUserId) ? "u_0" : lastModifyUserId);
        return jOrder;
    }

    private static JSONObject filterOrderDeliveryExtInfo(JSONObject jOrder) throws Exception{
        JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfoExt(jOrder);
        if (null == jDeliveryInfo) {
            return jOrder;
        }

        String lastModifyUserId = jDeliveryInfo.optString("lastModifyUserId");
        OrderUtil.setDeliveryInfoExt(jOrder, filterHTMLCode(jDeliveryInfo), StringUtils.isBlank(lastModifyUserId) ? "u_0" : lastModifyUserId);
        return jOrder;
    }

    private static JSONObject filterOrderDeliveryInfo(JSONObject jOrder) throws Exception {
        JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
        if(null == jDeliveryInfo) {
            return jOrder;
        }

        String lastModifyUserId = jDeliveryInfo.optString("lastModifyUserId");
        OrderUtil.setDeliveryInfo(jOrder, filterHTMLCode(jDeliveryInfo), StringUtils.isBlank(lastModifyUserId) ? "u_0" : lastModifyUserId);
        return jOrder;
    }

    private static JSONObject filterOrderInvoiceInfo(JSONObject jOrder) throws Exception {
        JSONObject jInvoiceInfo = OrderUtil.getInvoiceInfo(jOrder);
        if (null == jInvoiceInfo) {
            return jOrder;
        }

        String lastModifyUserId = jInvoiceInfo.optString("lastModifyUserId");
        OrderUtil.setInvoiceInfo(jOrder, filterHTMLCode(jInvoiceInfo), StringUtils.isBlank(lastModifyUserId) ? "u_0" : lastModifyUserId);
        return jOrder;
    }

    /**
     * The whole section is serialized, cleaned as one string and parsed again, so cleanHTML's
     * output must still be valid JSON text or the JSONObject constructor throws and filterOrder
     * fails.
     */
    private static JSONObject filterHTMLCode(JSONObject jContent) throws Exception {
        return new JSONObject(TextUtil.cleanHTML(jContent.toString(), ""));
    }

}

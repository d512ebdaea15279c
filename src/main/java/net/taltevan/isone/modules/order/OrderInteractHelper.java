/*
 * Records and reads a per-order flag showing that an order has been sent to ERP. The flag is
 * stored as the content "1" in the order service's flex object store, under a key built from the
 * order id.
 */
package net.taltevan.isone.modules.order;

import net.taltevan.isone.modules.IsoneOrderEngine;

import org.apache.commons.lang.StringUtils;

public class OrderInteractHelper {


    /**
     * Builds the key from the order id; for example, "A100" becomes "A100_hasSendToERP".
     */
    private static String getOrderHasSendToERPId(String orderId) throws Exception {
        return orderId + "_hasSendToERP";
    }

    /**
     * contextUserId must be non-blank for the flag to be written, but it is not stored. The method
     * returns false and writes nothing if either argument is blank.
     */
    public static boolean setOrderSendToERPFlag(String orderId, String contextUserId) throws Exception {
        if (!StringUtils.isBlank(orderId) && !StringUtils.isBlank(contextUserId)) {
            IsoneOrderEngine.orderService.getPigeon().getFlexObjectFactory().saveContent(getOrderHasSendToERPId(orderId), "1");
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public static boolean getOrderSendToERPFlag(String orderId) throws Exception {
        if (StringUtils.isBlank(orderId)) return Boolean.FALSE;

        String hasSendToERP = IsoneOrderEngine.orderService.getPigeon().getFlexObjectFactory().getContent(getOrderHasSendToERPId(orderId));

        // Only the exact content "1" counts as sent; any other or missing content reads as false.
        if (StringUtils.isNotBlank(hasSendToERP) && hasSendToERP.equals("1")) return Boolean.TRUE;

        return Boolean.FALSE;
    }

}

/*
 * Holds the two return-order source strings, the same values as REFUND_ORDER and
 * REFUND_AFTERSERVICE in IAfterService.
 */
package net.taltevan.isone.modules.order.afterservice;

public class AfterServiceConstant {
    public static final String RETURN_ORDER_SOURCE_ORDER = "order";
    public static final String RETURN_ORDER_SOURCE_BARTER = "afterService";
}

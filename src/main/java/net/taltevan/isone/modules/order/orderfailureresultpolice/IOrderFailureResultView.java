/*
 * Turns raw failure info from an order submission into user-facing text.
 */
package net.taltevan.isone.modules.order.orderfailureresultpolice;

/**
 * 订单提交时，如果失败了，给用户的错误提示
 */
public interface IOrderFailureResultView {
    String showInfo(String originalInfo) throws Exception;
}

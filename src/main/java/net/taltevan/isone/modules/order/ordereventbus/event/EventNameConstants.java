package net.taltevan.isone.modules.order.ordereventbus.event;

/**
 * 订单事件常量定义
 * 
 */
public class EventNameConstants {

    /**
     * 新增订单前触发该事件
     */
    public static final String ORDER_ADD_BEFORE_EVENT = "orderAddBefore";

    /**
     * 新增订单成功后触发该事件
     */
    public static final String ORDER_ADD_AFTER_EVENT = "orderAddAfter";

    /**
     * 订单生成失败时触发该事件
     */
    public static final String ORDER_ADD_FAILURE_AFTER_EVENT = "orderAddFailureAfter";

    /**
     * 订单支付后触发事件
     */
    public static final String ORDER_PAID_AFTER_EVENT = "orderPaidAfter";

    /**
     * 订单确认后触发事件
     */
    public static final String ORDER_CONFIRM_AFTER_EVENT = "orderConfirmAfter";

    /**
     * 订单发货后触发事件
     */
    public static final String ORDER_SHIPPING_AFTER_EVENT = "orderShippingAfter";

    /**
     * 订单签收后触发事件
     */
    public static final String ORDER_SIGNED_AFTER_EVENT = "orderSignedAfter";

    /**
     * 订单完结后触发事件
     */
    public static final String ORDER_FINISH_AFTER_EVENT = "orderFinishAfter";

    /**
     * 订单取消后触发事件
     */
    public static final String ORDER_CANCEL_AFTER_EVENT = "orderCancelAfter";

    /**
     * 订单退款后触发事件
     */
    public static final String ORDER_REFUNDED_AFTER_EVENT = "orderRefundedAfter";

    /**
     * 订单审核通过后触发事件
     */
    public static final String ORDER_APPROVAL_AFTER_EVENT = "orderApprovalAfter";

    /**
     * 订单更新后触发事件
     */
    public static final String ORDER_UPDATE_AFTER_EVENT = "orderUpdateAfter";

    /**
     * 订单退货后触发事件
     */
    public static final String ORDER_REJECTED_AFTER_EVENT = "orderRejectedAfter";

    /**
     * 订单支付前触发事件
     */
    public static final String ORDER_PAID_BEFORE_EVENT = "orderPaidBefore";

    /**
     * 订单确认前触发事件
     */
    public static final String ORDER_CONFIRM_BEFORE_EVENT = "orderConfirmBefore";

    /**
     * 订单发货前触发事件
     */
    public static final String ORDER_SHIPPING_BEFORE_EVENT = "orderShippingBefore";

    /**
     * 订单签收前触发事件
     */
    public static final String ORDER_SIGNED_BEFORE_EVENT = "orderSignedBefore";

    /**
     * 订单完结前触发事件
     */
    public static final String ORDER_FINISH_BEFORE_EVENT = "orderFinishBefore";

    /**
     * 订单取消前触发事件
     */
    public static final String ORDER_CANCEL_BEFORE_EVENT = "orderCancelBefore";

    /**
     * 订单退款前触发事件
     */
    public static final String ORDER_REFUNDED_BEFORE_EVENT = "orderRefundedBefore";

    /**
     * 订单审核前触发事件
     */
    public static final String ORDER_APPROVAL_BEFORE_EVENT = "orderApprovalBefore";

    /**
     * 订单更新前触发事件
     */
    public static final String ORDER_UPDATE_BEFORE_EVENT = "orderUpdateBefore";

    /**
     * 订单退货前触发事件
     */
    public static final String ORDER_REJECTED_BEFORE_EVENT = "orderRejectedBefore";

    /**
     * 订单由系统触发完结前触发事件
     */
    public static final String ORDER_FINISH_AUTO_BEFORE_EVENT = "orderFinishAutoBefore";

    /**
     * 订单由系统触发取消前触发事件
     */
    public static final String ORDER_CANCEL_AUTO_BEFORE_EVENT = "orderCancelAutoBefore";

    /**
     * 订单由系统触发确认前触发事件
     */
    public static final String ORDER_CONFIRM_AUTO_BEFORE_EVENT = "orderConfirmAutoBefore";

    /**
     * 订单由系统触发支付前触发事件
     */
    public static final String ORDER_PAID_AUTO_BEFORE_EVENT = "orderPaidAutoBefore";

    /**
     * 订单由系统触发退款前触发事件
     */
    public static final String ORDER_REFUNDED_AUTO_BEFORE_EVENT = "orderRefundedAutoBefore";

    /**
     * 订单由系统触发审核通过前触发事件
     */
    public static final String ORDER_APPROVAL_AUTO_BEFORE_EVENT = "orderApprovalAutoBefore";

    /**
     * 订单由系统触发发货前触发事件
     */
    public static final String ORDER_SHIPPING_AUTO_BEFORE_EVENT = "orderShippingAutoBefore";
    /**
     * 订单由系统触发签收前触发事件
     */
    public static final String ORDER_SIGNED_AUTO_BEFORE_EVENT = "orderSignedAutoBefore";
    /**
     * 订单由系统触发退货前触发事件
     */
    public static final String ORDER_REJECTED_AUTO_BEFORE_EVENT = "orderRejectedAutoBefore";

    /**
     * 订单由系统触发完结后触发事件
     */
    public static final String ORDER_FINISH_AUTO_AFTER_EVENT = "orderFinishAutoAfter";

    /**
     * 订单由系统触发取消后触发事件
     */
    public static final String ORDER_CANCEL_AUTO_AFTER_EVENT = "orderCancelAutoAfter";

    /**
     * 订单由系统触发确认后触发事件
     */
    public static final String ORDER_CONFIRM_AUTO_AFTER_EVENT = "orderConfirmAutoAfter";

    /**
     * 订单由系统触发支付后触发事件
     */
    public static final String ORDER_PAID_AUTO_AFTER_EVENT = "orderPaidAutoAfter";

    /**
     * 订单由系统触发退款后触发事件
     */
    public static final String ORDER_REFUNDED_AUTO_AFTER_EVENT = "orderRefundedAutoAfter";

    /**
     * 订单由系统触发审核通过后触发事件
     */
    public static final String ORDER_APPROVAL_AUTO_AFTER_EVENT = "orderApprovalAutoAfter";

    /**
     * 订单由系统触发发货后触发事件
     */
    public static final String ORDER_SHIPPING_AUTO_AFTER_EVENT = "orderShippingAutoAfter";

    /**
     * 订单由系统触发签收后触发事件
     */
    public static final String ORDER_SIGNED_AUTO_AFTER_EVENT = "orderSignedAutoAfter";

    /**
     * 订单由系统触发退货后触发事件
     */
    public static final String ORDER_REJECTED_AUTO_AFTER_EVENT = "orderRejectedAutoAfter";

    /**
     * 订单关闭后触发事件
     */
    public static final String ORDER_CLOSE_AFTER_EVENT = "orderCloseAfter";


}

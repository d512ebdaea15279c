package net.taltevan.isone.modules.order.bean;

/**
 * Plain constants with no behaviour. Some names match OrderType, but the two enums are separate
 * types.
 */
public enum RefOrderType {
    /**
     * 普通订单
     */
    common,
    /**
     * 团购订单
     */
    group,
    /**
     * 限购订单
     */
    panic,
    /**
     * 包裹单
     */
    pack,
    /**
     * 退货订单无退款单
     */
    refunded_return,
    /**
     * 换货订单
     */
    refunded_change,
    /**
     * 取消订单
     */
    refunded_cancel,
    /**
     * 仅退款
     */
    refunded_reason,

    /**
     * 退货单
     */
    after_return,

    /**
     * 换货单连接退货单
     */
    after_barter,

    /**
     * 拒收单
     */
    after_reject
}

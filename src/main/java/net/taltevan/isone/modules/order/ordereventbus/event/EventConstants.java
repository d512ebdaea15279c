package net.taltevan.isone.modules.order.ordereventbus.event;

/**
 * 订单事件上下文常量定义
 * 
 */
public class EventConstants {

    /**
     * 原订单信息对象
     */
    public final static String OLD_ORDER_OBJECT = "old_order_object";

    /**
     * 订单信息对象
     */
    public final static String ORDER_OBJECT = "order_object";

    /**
     * 订单ID
     */
    public final static String ORDER_ID = "order_id";

    /**
     * 订单别名
     */
    public final static String ORDER_ALIAS_CODE = "order_aliasCode";

    /**
     * 订单状态类型
     */
    public final static String ORDER_STATE_TYPE = "order_state_type";

    /**
     * 订单状态修改来源状态
     */
    public final static String ORDER_FROM_STATE = "order_from_state";

    /**
     * 订单状态修改到达状态
     */
    public final static String ORDER_TO_STATE = "order_to_state";

    /**
     * 订单请求信息
     */
    public final static String ORDER_REQUEST = "order_request";

    /**
     * 订单更新者ID
     */
    public final static String ORDER_UPDATE_USER_ID = "order_update_userId";

    /**
     * 订单更新者名称
     */
    public final static String ORDER_UPDATE_USER_NAME = "order_update_userName";

    /**
     * 订单更新时间
     */
    public final static String ORDER_UPDATE_TIME = "order_update_time";

    /**
     * 订单更新者IP
     */
    public final static String ORDER_UPDATE_IP = "order_update_ip";

    /**
     * 订单锁定分账结果
     */
    public final static String LOCK_LEDGER_RESULT = "lock_ledger_result";

    /**
     * 订单更新当前事件名称
     */
    public final static String ACTION_EVENT_NAME = "curActionEventName";

    /**
     * 订单更新原因
     */
    public final static String ORDER_UPDATE_REASON = "order_update_reason";

    /**
     * 订单扩展参数
     */
    public final static String ORDER_EXT_PARAM = "order_ext_param";

}

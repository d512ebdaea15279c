/*
 * Enumerates the actions an interaction log entry can record, each constant supplying its own
 * human-readable label through a constant-specific getDesc body. The constant's name() is the
 * machine identifier and getDesc is the display text, so they can be stored or shown separately.
 * Labels group visibly by prefix: o_ constants carry order labels, po_ constants carry package
 * labels, and m_ constants carry member point labels.
 */
package net.taltevan.isone.modules.interaction.bean;

/**
 * 交互日志的行为，共定义24个
 */
public enum InteractionLogAction {

    /**
     * The order of constants fixes ordinal() and values() order. Inserting or reordering constants
     * shifts every later ordinal, which matters wherever ordinals are stored or compared.
     */
    o_data_send {

        @Override
        public String getDesc() {
            return "订单资料发送";
        }

    },
    o_state_receive {

        @Override
        public String getDesc() {
            return "订单状态接收";
        }

    },
    o_handle_off {

        @Override
        public String getDesc() {
            return "订单解挂";
        }

    },
    o_handle_on {

        @Override
        public String getDesc() {
            return "订单挂起";
        }

    },
    o_transferLedger {

        @Override
        public String getDesc() {
            return "库存转移";
        }

    },
    po_check_cancel {

        @Override
        public String getDesc() {
            return "包裹是否已取消";
        }

    },
    po_check_exists {

        @Override
        public String getDesc() {
            return "包裹是否存在";
        }

    },
    po_cancel {

        @Override
        public String getDesc() {
            return "包裹取消";
        }

    },
    po_update {

        @Override
        public String getDesc() {
            return "包裹修改";
        }

    },
    p_inventory_query {

        @Override
        public String getDesc() {
            return "商品库存查询";
        }

    },
    p_inventory_update {

        @Override
        public String getDesc() {
            return "商品库存更新";
        }

    },
    m_point_query {

        @Override
        public String getDesc() {
            return "会员积分查询";
        }

    },
    m_point_update {

        @Override
        public String getDesc() {
            return "会员积分更新";
        }

    },
    m_pointRecord_send {

        @Override
        public String getDesc() {
            return "会员积分交易记录发送";
        }

    },
    r_data_send {

        @Override
        public String getDesc() {
            return "退货单资料发送";
        }

    },
    refund_data_send {

        @Override
        public String getDesc() {
            return "退款单资料发送";
        }

    },
    p_data_send {

        @Override
        public String getDesc() {
            return "商品资料发送";
        }

    },
    c_cardInfo_send {

        @Override
        public String getDesc() {
            return "卡券记录发送";
        }

    },
    /**
     * Only this constant and the ones after it lack a short letter prefix. Code that groups
     * actions by prefix has to treat them separately.
     */
    auth_token {

        @Override
        public String getDesc() {
            return "请求auto_token";
        }

    },
    push_order {

        @Override
        public String getDesc() {
            return "订单推送";
        }

    },
    query_logistics_info {

        @Override
        public String getDesc() {
            return "查询物流信息";
        }

    },
    order_url {

        @Override
        public String getDesc() {
            return "获取订单地址";
        }

    },
    receive_pay_info {

        @Override
        public String getDesc() {
            return "接收支付信息";
        }

    },
    receive_logistics_info {

        @Override
        public String getDesc() {
            return "接收物流信息";
        }

    }
    /**
     * This semicolon ends the constant list. Java needs it before any member declaration such as
     * the abstract method below.
     */
    ;

    /**
     * Because the method is abstract, every constant must give a body. A new constant without one
     * fails to compile, so each action always has a label.
     */
    public abstract String getDesc();
}

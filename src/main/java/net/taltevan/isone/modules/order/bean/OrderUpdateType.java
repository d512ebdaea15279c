/*
 * Enumerates the kinds of change to an existing order, all prefixed o_u, each returning a fixed
 * Chinese description through getDesc; unlike OrderType, it carries no event dispatch or other
 * behaviour.
 */
package net.taltevan.isone.modules.order.bean;

public enum OrderUpdateType {

    //-------o_u:订单修改-----------
    /**
     * 支付信息有改动
     */
    o_u_payInfo {
        public String getDesc() {
            return "订单支付信息有改动";
        }
    },
    /**
     * 配送信息有改动
     */
    o_u_deliveryInfo {
        public String getDesc() {
            return "订单配送信息有改动";
        }
    },
    /**
     * 发票信息有改动
     */
    o_u_invoiceInfo {
        public String getDesc() {
            return "订单发票信息有改动";
        }
    },
    /**
     * 订单备注信息有改动
     */
    o_u_descriptionInfo {
        public String getDesc() {
            return "订单备注信息有改动";
        }
    };

    public abstract String getDesc();
}

/*
 * Tells the key generator whether the keys are for a new order or an updated one.
 */
package net.taltevan.isone.modules.order.payreckeypolicy;

//用于订单流水号申请类型
public enum PayRecKeyOperateType {
    addOrder,
    updateOrder;

}

/*
 * Two constants telling an order add apart from an update.
 */
package net.taltevan.isone.modules.order.bean;

public enum OrderOperateType {

    //添加
    addOrder,
    //修改
    updateOrder
}

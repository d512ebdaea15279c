/*
 * Pairs an order state type with an order state and renders the pair as one string key.
 */
package net.taltevan.isone.lucene.search.order;

import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.bean.OrderStateType;

public class OrderStateType2OrderState {
    /**
     * Stays null until its setter runs.
     */
    private OrderStateType orderStateType;
    private OrderState orderState;

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(orderStateType.name());
        sb.append("_");
        sb.append(orderState.name());
        return sb.toString();
    }

    public OrderStateType getOrderStateType() {
        return orderStateType;
    }

    public void setOrderStateType(OrderStateType orderStateType) {
        this.orderStateType = orderStateType;
    }

    public OrderState getOrderState() {
        return orderState;
    }

    public void setOrderState(OrderState orderState) {
        this.orderState = orderState;
    }
}

/*
 * Plain bean: each setter stores its argument unchanged and each getter returns what was stored,
 * with no checks on ids, names or types.
 */
package net.taltevan.isone.modules.order.ordereventbus.bean;

import java.util.Map;

import net.taltevan.isone.modules.order.bean.OrderType;

/**
 * An order event deferred to the asynchronous queue, stored as JSON. New events are normal;
 * failed ones are re-registered as improper with the failure in dealInfo.
 */
public class ASYNEvent {
    String id;
    String name;
    String orderId;
    String merId;
    /**
     * An OrderType enum value, null until set.
     */
    OrderType orderType;
    /**
     * Starts as normal, so an event built without calling setDealType counts as a new one; only
     * setDealType changes it.
     */
    ASYNDealType dealType = ASYNDealType.normal;
    /**
     * Null until set.
     */
    String dealInfo;
    /**
     * A raw Map with no key or value types; getParams returns the stored map itself, so a caller's
     * changes show in the event.
     */
    Map params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getMerId() {
        return merId;
    }

    public void setMerId(String merId) {
        this.merId = merId;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    public ASYNDealType getDealType() {
        return dealType;
    }

    public void setDealType(ASYNDealType dealType) {
        this.dealType = dealType;
    }

    public String getDealInfo() {
        return dealInfo;
    }

    public void setDealInfo(String dealInfo) {
        this.dealInfo = dealInfo;
    }

    public Map getParams() {
        return params;
    }

    public void setParams(Map params) {
        this.params = params;
    }
}

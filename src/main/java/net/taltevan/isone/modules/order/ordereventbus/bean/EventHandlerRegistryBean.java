/*
 * Plain bean: setters store values unchanged and getters return them, so which fields matter for a
 * handler's type, and whether they agree, is left to the code that reads the registration.
 */
package net.taltevan.isone.modules.order.ordereventbus.bean;

/**
 * A merchant's extended handler of an order event: an app page (type javascript) or a class
 * (type java), run in priority order.
 */
public class EventHandlerRegistryBean {
    /**
     * Null until set; nothing here makes it unique.
     */
    String handlerId;
    String eventName;
    String merchantId;
    String appId;
    String pageId;
    String description;
    /**
     * A plain String; nothing here limits it to javascript or java.
     */
    String type;
    String className;
    /**
     * Held as a String, not a boolean, so its meaning depends on how readers compare it; null
     * until set.
     */
    String throwException;
    /**
     * An int, so a registration with no priority set has 0 and ties with any other at 0.
     */
    int priority;

    public String getHandlerId() {
        return handlerId;
    }

    public void setHandlerId(String handlerId) {
        this.handlerId = handlerId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getThrowException() {
        return throwException;
    }

    public void setThrowException(String throwException) {
        this.throwException = throwException;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}

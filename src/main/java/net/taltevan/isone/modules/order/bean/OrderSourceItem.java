package net.taltevan.isone.modules.order.bean;

/**
 * The shop or channel an order came from within its OrderSource.
 */
public class OrderSourceItem {
    String id;
    String name;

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
}

package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean;

/**
 * A delivery time option the buyer can choose.
 */
public class DeliveryTime {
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

/*
 * Holds one pick-up point as plain properties with no logic, tied to its rule by deliveryRuleId.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean;

import java.math.BigDecimal;

/**
 * A pick-up point offered with a delivery rule.
 */
public class DeliveryPoint {
    String id;
    String name;
    String address;
    String phone;
    /**
     * A BigDecimal, so the fee keeps its exact decimal value; it is null until set, and nothing
     * here forbids a negative fee.
     */
    BigDecimal fee;
    String deliveryRuleId;
    /**
     * A primitive, so a new point starts unselected; nothing here ensures that only one point per
     * rule is selected.
     */
    boolean selected;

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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public BigDecimal getFee() {
        return fee;
    }

    public void setFee(BigDecimal fee) {
        this.fee = fee;
    }

    public String getDeliveryRuleId() {
        return deliveryRuleId;
    }

    public void setDeliveryRuleId(String deliveryRuleId) {
        this.deliveryRuleId = deliveryRuleId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

/*
 * Carries the result of one delivery rule: its name, rule id, descriptions, price and currency
 * name, three boolean options, the delivery points offered with the id of the chosen one, and the
 * delivery way. It has no logic of its own, only getters and setters over package-private fields
 * that same-package code may also reach directly. Every field starts as null or false until set.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean;

import java.math.BigDecimal;
import java.util.List;

public class DeliveryRuleResult {
    String name;
    String ruleId;
    String description;
    String remark;
    /**
     * The price is kept both as text and as a BigDecimal. The two are set independently and
     * nothing here keeps them in agreement.
     */
    String totalPriceString;
    BigDecimal totalPrice;
    String moneyTypeName;
    /**
     * These flags start false, so a result whose setters were never called reports each option as
     * off.
     */
    boolean groupon;
    boolean supportDP;
    boolean enableCOD;

    /**
     * selectedDeliveryPointId is not checked against this list, so it may name a point that is
     * absent from the list, or be null while the list is filled.
     */
    List<DeliveryPoint> availableDeliveryPoints;
    String selectedDeliveryPointId;

    /**
     * The delivery way's id and description are separate fields, each set on its own.
     */
    String deliveryWayId;
    String deliveryWayDescription;
    String according;

    public List<DeliveryPoint> getAvailableDeliveryPoints() {
        return availableDeliveryPoints;
    }

    public void setAvailableDeliveryPoints(List<DeliveryPoint> availableDeliveryPoints) {
        this.availableDeliveryPoints = availableDeliveryPoints;
    }

    public String getSelectedDeliveryPointId() {
        return selectedDeliveryPointId;
    }

    public void setSelectedDeliveryPointId(String selectedDeliveryPointId) {
        this.selectedDeliveryPointId = selectedDeliveryPointId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getTotalPriceString() {
        return totalPriceString;
    }

    public void setTotalPriceString(String totalPriceString) {
        this.totalPriceString = totalPriceString;
    }

    public BigDecimal getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(BigDecimal totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getMoneyTypeName() {
        return moneyTypeName;
    }

    public void setMoneyTypeName(String moneyTypeName) {
        this.moneyTypeName = moneyTypeName;
    }

    public boolean isGroupon() {
        return groupon;
    }

    public void setGroupon(boolean groupon) {
        this.groupon = groupon;
    }

    public boolean isSupportDP() {
        return supportDP;
    }

    public void setSupportDP(boolean supportDP) {
        this.supportDP = supportDP;
    }

    public boolean isEnableCOD() {
        return enableCOD;
    }

    public void setEnableCOD(boolean enableCOD) {
        this.enableCOD = enableCOD;
    }

    public String getDeliveryWayId() {
        return deliveryWayId;
    }

    public void setDeliveryWayId(String deliveryWayId) {
        this.deliveryWayId = deliveryWayId;
    }

    public String getDeliveryWayDescription() {
        return deliveryWayDescription;
    }

    public void setDeliveryWayDescription(String deliveryWayDescription) {
        this.deliveryWayDescription = deliveryWayDescription;
    }

    public String getAccording() {
        return according;
    }

    public void setAccording(String according) {
        this.according = according;
    }
}

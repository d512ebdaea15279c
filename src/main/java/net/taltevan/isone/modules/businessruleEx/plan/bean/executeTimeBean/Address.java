/*
 * Pairs an Area with the street and building text as plain properties; either may be null until
 * set.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean;

/**
 * The delivery address of a cart or order.
 */
public class Address {
    /**
     * Held as the same Area object, so changes to it show through this address.
     */
    Area area;
    String streetAndBuilding;

    public Area getArea() {
        return area;
    }

    public void setArea(Area area) {
        this.area = area;
    }

    public String getStreetAndBuilding() {
        return streetAndBuilding;
    }

    public void setStreetAndBuilding(String streetAndBuilding) {
        this.streetAndBuilding = streetAndBuilding;
    }
}

/*
 * Carries one attribute and value pair in both id form and name form, as plain properties.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean;

/**
 * One sku attribute with its value, by id and by display name.
 */
public class ReadableAttribute {
    String attrId;
    /**
     * The names are stored next to the ids; nothing here checks that each name belongs to its id.
     */
    String attrName;
    String valueId;
    String valueName;

    public String getAttrId() {
        return attrId;
    }

    public void setAttrId(String attrId) {
        this.attrId = attrId;
    }

    public String getAttrName() {
        return attrName;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public String getValueId() {
        return valueId;
    }

    public void setValueId(String valueId) {
        this.valueId = valueId;
    }

    public String getValueName() {
        return valueName;
    }

    public void setValueName(String valueName) {
        this.valueName = valueName;
    }
}

/*
 * Groups PageAttr entries under an id and a name as plain properties.
 */
package net.taltevan.isone.modules.appmarket.bean;

import java.util.List;

/**
 * A named group of page attributes, see PageAttrConfig.
 */
public class PageAttrGroup {

    private String id;
    private String name;
    /**
     * Null until set; the getter returns the stored list itself, so adding to it changes the
     * group.
     */
    private List<PageAttr> attr;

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

    public List<PageAttr> getAttr() {
        return attr;
    }

    public void setAttr(List<PageAttr> attr) {
        this.attr = attr;
    }
}

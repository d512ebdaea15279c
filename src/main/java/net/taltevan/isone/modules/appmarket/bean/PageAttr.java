package net.taltevan.isone.modules.appmarket.bean;

/**
 * One attribute of a page's attribute configuration, see PageAttrConfig.
 */
public class PageAttr {

    /**
     * The kinds of value an attribute holds. PageAttrConfig reads them with valueOf and writes
     * them with getType, so getType gives the constant's name.
     */
    public enum AttrType {
        text, textarea, html, image, color, link;

        public String getType() {
            return name();
        }
    }

    private String id;
    private String name;
    private AttrType type;
    private String value;
    private String desc;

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

    public AttrType getType() {
        return type;
    }

    public void setType(AttrType type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}

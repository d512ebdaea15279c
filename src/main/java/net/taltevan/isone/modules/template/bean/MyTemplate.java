package net.taltevan.isone.modules.template.bean;

/**
 * A template (in one of its styles) that a merchant has added to its own templates, with the time
 * it was added and the time it stays valid to.
 */
public class MyTemplate {

    private String id;
    private String templateId;
    private String styleId;
    private long addDate;
    private long validDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getStyleId() {
        return styleId;
    }

    public void setStyleId(String styleId) {
        this.styleId = styleId;
    }

    public long getAddDate() {
        return addDate;
    }

    public void setAddDate(long addDate) {
        this.addDate = addDate;
    }

    public long getValidDate() {
        return validDate;
    }

    public void setValidDate(long validDate) {
        this.validDate = validDate;
    }
}

/*
 * A bean for a stored editor template. It is a record owned by a merchant, with a Type, title,
 * preview image, description and html body, plus who created and last changed it and when. The
 * nested Type enum fixes the three allowed kinds and maps each one to a string value. The class
 * holds no logic; every field is private with a getter and setter.
 */
package net.taltevan.isone.modules.cktemplate.bean;

import java.util.Date;

/**
 * A content template for the rich text editor: a titled piece of html with a preview image, of one
 * type, listed among all templates and among those of its type.
 */
public class CKTemplate {

    /**
     * The kind of content a template is for; getValue names the template list of the type.
     */
    public enum Type {
        /**
         * Each constant's value matches its own name. Changing a value changes what getValue
         * returns without renaming the constant.
         */
        product("product"), article("article"), notice("notice");

        /**
         * Final and assigned only in the constructor, so a constant's value cannot change at
         * runtime.
         */
        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private String id;
    private String merchantId;
    private Type type;
    private String title;
    private String image;
    private String description;
    private String html;
    /**
     * createTime and createUserId are set by the caller; nothing here fills them in or ties them
     * to the last-modify fields.
     */
    private Date createTime;
    private String createUserId;
    private Date lastModifyTime;
    private String lastModifyUserId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    public Date getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(Date lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    public String getLastModifyUserId() {
        return lastModifyUserId;
    }

    public void setLastModifyUserId(String lastModifyUserId) {
        this.lastModifyUserId = lastModifyUserId;
    }
}

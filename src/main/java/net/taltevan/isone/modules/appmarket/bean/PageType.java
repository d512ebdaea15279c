package net.taltevan.isone.modules.appmarket.bean;

/**
 * A page type of an app (from its pages.jsx): the front-end program that renders pages of this
 * type.
 */
public class PageType {

    private String id;
    private String frontEndFile;
    private String iconUrl;
    private String iconFileId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFrontEndFile() {
        return frontEndFile;
    }

    public void setFrontEndFile(String frontEndFile) {
        this.frontEndFile = frontEndFile;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconFileId() {
        return iconFileId;
    }

    public void setIconFileId(String iconFileId) {
        this.iconFileId = iconFileId;
    }
}

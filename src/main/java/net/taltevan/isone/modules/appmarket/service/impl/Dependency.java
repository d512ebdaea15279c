package net.taltevan.isone.modules.appmarket.service.impl;

/**
 * A page's dependency on another page or library, found by SaasInstaller in its //#import lines
 * and $.include calls. type is "@" (same app), "$" (another app) or "serverLibs".
 */
public class Dependency {

    private String appId;
    private String pageId;
    private String type;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

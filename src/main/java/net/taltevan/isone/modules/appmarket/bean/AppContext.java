package net.taltevan.isone.modules.appmarket.bean;

/**
 * The app bound to a context ("/" or a short name) of a merchant; stored as JSON by
 * NormalAppContextService.
 */
public class AppContext {

    private String appId;
    private String ctx;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCtx() {
        return ctx;
    }

    public void setCtx(String ctx) {
        this.ctx = ctx;
    }
}

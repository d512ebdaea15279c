/* Stand-in for the maker's is1 app market library (not served by any registry): only the members this project calls. */
package net.taltevan.is1.appmarket.bean;

public class App {
    private String id;
    private String md5;
    private String zipFileId;
    private String ctx;
    private AppType appType;
    private String iconFileId;
    private String initScript;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getZipFileId() {
        return zipFileId;
    }

    public void setZipFileId(String zipFileId) {
        this.zipFileId = zipFileId;
    }

    public String getCtx() {
        return ctx;
    }

    public void setCtx(String ctx) {
        this.ctx = ctx;
    }

    public AppType getAppType() {
        return appType;
    }

    public void setAppType(AppType appType) {
        this.appType = appType;
    }

    public String getIconFileId() {
        return iconFileId;
    }

    public void setIconFileId(String iconFileId) {
        this.iconFileId = iconFileId;
    }

    public String getInitScript() {
        return initScript;
    }

    public void setInitScript(String initScript) {
        this.initScript = initScript;
    }

    public enum AppType {
        independentApp
    }
}

/* Stand-in for the maker's is1 app market library (not served by any registry): only the members this project calls. */
package net.taltevan.is1.appmarket.bean;

public class DownloadRequest {
    private String appId;
    private String uuid;
    private long downloadTime;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getDownloadTime() {
        return downloadTime;
    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }
}

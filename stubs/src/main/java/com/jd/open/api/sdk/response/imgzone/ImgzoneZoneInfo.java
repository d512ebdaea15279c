/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.imgzone;

public class ImgzoneZoneInfo {
    private String name;
    private String usedSize;
    private String totalSize;
    private String created;

    public String getName() {
        return name;
    }

    public String getUsedSize() {
        return usedSize;
    }

    public String getTotalSize() {
        return totalSize;
    }

    public String getCreated() {
        return created;
    }
}

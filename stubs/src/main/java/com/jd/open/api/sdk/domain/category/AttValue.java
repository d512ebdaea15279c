/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.category;

public class AttValue {
    private String name;
    private String status;
    private String indexId;
    private String aid;
    private String vid;

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public String getIndexId() {
        return indexId;
    }

    public String getAid() {
        return aid;
    }

    public String getVid() {
        return vid;
    }
}

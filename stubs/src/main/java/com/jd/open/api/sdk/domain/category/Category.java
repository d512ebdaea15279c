/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.category;

public class Category {
    private String name;
    private String id;
    private String status;
    private String lev;
    private String fid;

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getLev() {
        return lev;
    }

    public String getFid() {
        return fid;
    }
}

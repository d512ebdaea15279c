/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.kuaiche;

public class SelectedKeywordInfo {
    private String id;
    private String planId;
    private String name;
    private String wgroupId;
    private String price;

    public String getId() {
        return id;
    }

    public String getPlanId() {
        return planId;
    }

    public String getName() {
        return name;
    }

    public String getWgroupId() {
        return wgroupId;
    }

    public String getPrice() {
        return price;
    }
}

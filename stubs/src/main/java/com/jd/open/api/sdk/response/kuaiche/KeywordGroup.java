/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.kuaiche;

public class KeywordGroup {
    private String wgroupId;
    private String name;
    private String searchNum;
    private String basePrice;
    private String avgPrice;
    private String weekCtr;

    public String getWgroupId() {
        return wgroupId;
    }

    public String getName() {
        return name;
    }

    public String getSearchNum() {
        return searchNum;
    }

    public String getBasePrice() {
        return basePrice;
    }

    public String getAvgPrice() {
        return avgPrice;
    }

    public String getWeekCtr() {
        return weekCtr;
    }
}

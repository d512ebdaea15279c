/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.kuaiche.ZnJosPlanService;

public class KeywordVO {
    private String planId;
    private String wgroupId;
    private String name;
    private String price;

    public String getPlanId() {
        return planId;
    }

    public String getWgroupId() {
        return wgroupId;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }
}

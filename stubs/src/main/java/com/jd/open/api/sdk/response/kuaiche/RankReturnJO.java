/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.kuaiche;

public class RankReturnJO {
    private String response;
    private String rank;
    private String description;
    private String planDate;

    public String getResponse() {
        return response;
    }

    public String getRank() {
        return rank;
    }

    public String getDescription() {
        return description;
    }

    public String getPlanDate() {
        return planDate;
    }
}

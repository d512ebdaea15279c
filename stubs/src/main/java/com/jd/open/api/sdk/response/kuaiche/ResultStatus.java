/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.kuaiche;

public class ResultStatus {
    private String planId;
    private String code;
    private String message;

    public String getPlanId() {
        return planId;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.workorder;

public class SafWoOperDTO {
    private String operUser;
    private String operDate;
    private String operType;
    private String operContent;

    public String getOperUser() {
        return operUser;
    }

    public String getOperDate() {
        return operDate;
    }

    public String getOperType() {
        return operType;
    }

    public String getOperContent() {
        return operContent;
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.delivery;

public class TraceApiDto {
    private String opeTitle;
    private String opeRemark;
    private String opeName;
    private String opeTime;

    public String getOpeTitle() {
        return opeTitle;
    }

    public String getOpeRemark() {
        return opeRemark;
    }

    public String getOpeName() {
        return opeName;
    }

    public String getOpeTime() {
        return opeTime;
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.sku;

public class ApiJosResult {
    private String success;
    private String resultCode;
    private String resultDescribe;

    public String getSuccess() {
        return success;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultDescribe() {
        return resultDescribe;
    }
}

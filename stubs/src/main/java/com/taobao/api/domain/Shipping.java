/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.domain;

public class Shipping {

    private String companyName;
    private Boolean isSuccess;
    private String outSid;

    public String getCompanyName() {
        return companyName;
    }

    public Boolean getIsSuccess() {
        return isSuccess;
    }

    public String getOutSid() {
        return outSid;
    }
}

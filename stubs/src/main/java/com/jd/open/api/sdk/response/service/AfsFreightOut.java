/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.service;

/**
 * Nothing in this stub assigns a field, so every getter returns null unless a field is filled by
 * reflection; the SDK class also has setters.
 */
public class AfsFreightOut {
    private String afsFreightId;
    private String afsServiceId;
    private String partReceiveId;
    private String freightCode;
    private String expressCode;
    private String freightMoney;
    private String modifiedMoney;
    private String expressCompany;
    private String remark;

    public String getAfsFreightId() {
        return afsFreightId;
    }

    public String getAfsServiceId() {
        return afsServiceId;
    }

    public String getPartReceiveId() {
        return partReceiveId;
    }

    public String getFreightCode() {
        return freightCode;
    }

    public String getExpressCode() {
        return expressCode;
    }

    public String getFreightMoney() {
        return freightMoney;
    }

    public String getModifiedMoney() {
        return modifiedMoney;
    }

    public String getExpressCompany() {
        return expressCompany;
    }

    public String getRemark() {
        return remark;
    }
}

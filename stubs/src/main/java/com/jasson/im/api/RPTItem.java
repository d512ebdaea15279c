/* Stand-in for the Jasson IM/MAS SMS API (not served by Maven Central): only the members this project calls. */
package com.jasson.im.api;

public class RPTItem {
    private long smID;
    private String mobile;
    private int code;

    public long getSmID() {
        return smID;
    }

    public void setSmID(long smID) {
        this.smID = smID;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}

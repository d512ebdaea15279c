/* Stand-in for the Jasson IM/MAS SMS API (not served by Maven Central): only the members this project calls. */
package com.jasson.im.api;

public class MOItem {
    private String mobile;
    private String content;
    private String moTime;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMoTime() {
        return moTime;
    }

    public void setMoTime(String moTime) {
        this.moTime = moTime;
    }
}

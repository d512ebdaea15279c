/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.kuaiche;

public class MaterialLableJO {
    private String id;
    private String labelName;
    private String buyoutPrice;
    private String cpcPrice;

    public String getId() {
        return id;
    }

    public String getLabelName() {
        return labelName;
    }

    public String getBuyoutPrice() {
        return buyoutPrice;
    }

    public String getCpcPrice() {
        return cpcPrice;
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.marketing;

public class PromoPropVO {
    private String promoId;
    private String type;
    private String num;
    private String usedWay;

    public String getPromoId() {
        return promoId;
    }

    public String getType() {
        return type;
    }

    public String getNum() {
        return num;
    }

    public String getUsedWay() {
        return usedWay;
    }
}

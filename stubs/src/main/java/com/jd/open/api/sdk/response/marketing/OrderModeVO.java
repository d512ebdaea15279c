/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.marketing;

public class OrderModeVO {
    private String promoId;
    private String favorMode;
    private String quota;
    private String rate;
    private String plus;
    private String minus;
    private String link;

    public String getPromoId() {
        return promoId;
    }

    public String getFavorMode() {
        return favorMode;
    }

    public String getQuota() {
        return quota;
    }

    public String getRate() {
        return rate;
    }

    public String getPlus() {
        return plus;
    }

    public String getMinus() {
        return minus;
    }

    public String getLink() {
        return link;
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.marketing;

public class ActivityModeVO {
    private String id;
    private String promoId;
    private String numBound;
    private String freqBound;
    private String perMaxNum;
    private String perMinNum;

    public String getId() {
        return id;
    }

    public String getPromoId() {
        return promoId;
    }

    public String getNumBound() {
        return numBound;
    }

    public String getFreqBound() {
        return freqBound;
    }

    public String getPerMaxNum() {
        return perMaxNum;
    }

    public String getPerMinNum() {
        return perMinNum;
    }
}

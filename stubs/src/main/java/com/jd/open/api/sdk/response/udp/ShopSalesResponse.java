/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.udp;

/**
 * Carries thirteen String fields exposed only through getters; with no setters or constructor
 * here, each getter returns null unless a field is set reflectively.
 */
public class ShopSalesResponse {
    private String onlProNum;
    private String pv;
    private String visit;
    private String uv;
    private String ordQtty;
    private String ordProNum;
    private String ordAmount;
    private String ordCustNum;
    private String avgOrdPrice;
    private String avgCustPrice;
    private String avgCustOrdNum;
    private String custRate;
    private String ordRate;

    public String getOnlProNum() {
        return onlProNum;
    }

    public String getPv() {
        return pv;
    }

    public String getVisit() {
        return visit;
    }

    public String getUv() {
        return uv;
    }

    public String getOrdQtty() {
        return ordQtty;
    }

    public String getOrdProNum() {
        return ordProNum;
    }

    public String getOrdAmount() {
        return ordAmount;
    }

    public String getOrdCustNum() {
        return ordCustNum;
    }

    public String getAvgOrdPrice() {
        return avgOrdPrice;
    }

    public String getAvgCustPrice() {
        return avgCustPrice;
    }

    public String getAvgCustOrdNum() {
        return avgCustOrdNum;
    }

    public String getCustRate() {
        return custRate;
    }

    public String getOrdRate() {
        return ordRate;
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.AfsServiceProcessFacade;

public class AfsRefundOut {
    private String afsRefundId;
    private String afsServiceId;
    private String suggestAmount;
    private String mark;
    private String reason;
    private String payInfo;

    public String getAfsRefundId() {
        return afsRefundId;
    }

    public String getAfsServiceId() {
        return afsServiceId;
    }

    public String getSuggestAmount() {
        return suggestAmount;
    }

    public String getMark() {
        return mark;
    }

    public String getReason() {
        return reason;
    }

    public String getPayInfo() {
        return payInfo;
    }
}

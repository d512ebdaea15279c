/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.delivery;

public class LogisticsCompany {
    private String logisticsId;
    private String logisticsName;
    private String logisticsRemark;
    private String sequence;

    public String getLogisticsId() {
        return logisticsId;
    }

    public String getLogisticsName() {
        return logisticsName;
    }

    public String getLogisticsRemark() {
        return logisticsRemark;
    }

    public String getSequence() {
        return sequence;
    }
}

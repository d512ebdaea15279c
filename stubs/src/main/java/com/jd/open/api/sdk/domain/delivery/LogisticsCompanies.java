/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.delivery;

import java.util.List;

public class LogisticsCompanies {
    private String venderId;
    private List<LogisticsCompany> logisticsList;

    public String getVenderId() {
        return venderId;
    }

    public List<LogisticsCompany> getLogisticsList() {
        return logisticsList;
    }
}

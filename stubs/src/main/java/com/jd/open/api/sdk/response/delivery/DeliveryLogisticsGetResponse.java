/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.delivery;

import com.jd.open.api.sdk.domain.delivery.LogisticsCompanies;
import com.jd.open.api.sdk.response.AbstractResponse;

public class DeliveryLogisticsGetResponse extends AbstractResponse {
    private LogisticsCompanies logisticsCompanies;

    public LogisticsCompanies getLogisticsCompanies() {
        return logisticsCompanies;
    }
}

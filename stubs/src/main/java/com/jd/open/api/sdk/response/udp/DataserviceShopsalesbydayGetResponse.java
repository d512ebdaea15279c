/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.udp;

import com.jd.open.api.sdk.response.AbstractResponse;

public class DataserviceShopsalesbydayGetResponse extends AbstractResponse {
    private ShopSalesResultDTO resultDTO;

    public ShopSalesResultDTO getResultDTO() {
        return resultDTO;
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.udp;

import com.jd.open.api.sdk.domain.udp.ShopSalesTop15Interface.ShopSalesTop15ResultDTO;
import com.jd.open.api.sdk.response.AbstractResponse;

public class DataserviceShopsalestop15bymonthGetResponse extends AbstractResponse {
    private ShopSalesTop15ResultDTO resultDTO;

    public ShopSalesTop15ResultDTO getResultDTO() {
        return resultDTO;
    }
}

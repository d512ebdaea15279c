/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.udp;

import com.jd.open.api.sdk.domain.udp.ShopVisTop15Interface.ShopVistResultDTO;
import com.jd.open.api.sdk.response.AbstractResponse;

public class DataserviceShopvistop15bymonthGetResponse extends AbstractResponse {
    private ShopVistResultDTO resultDTO;

    public ShopVistResultDTO getResultDTO() {
        return resultDTO;
    }
}

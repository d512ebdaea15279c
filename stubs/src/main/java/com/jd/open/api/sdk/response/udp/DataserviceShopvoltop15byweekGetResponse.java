/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.udp;

import com.jd.open.api.sdk.domain.udp.ShopVolTop15Interface.ShopVolResultDTO;
import com.jd.open.api.sdk.response.AbstractResponse;

public class DataserviceShopvoltop15byweekGetResponse extends AbstractResponse {
    private ShopVolResultDTO resultDTO;

    public ShopVolResultDTO getResultDTO() {
        return resultDTO;
    }
}

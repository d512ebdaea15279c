/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.udp;

import com.jd.open.api.sdk.response.AbstractResponse;

public class DataserviceShoppvtop15byweekGetResponse extends AbstractResponse {
    private ShopPvResultDTO resultDTO;

    public ShopPvResultDTO getResultDTO() {
        return resultDTO;
    }
}

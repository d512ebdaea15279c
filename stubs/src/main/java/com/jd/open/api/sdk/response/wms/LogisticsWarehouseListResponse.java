/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.wms;

import java.util.List;
import com.jd.open.api.sdk.response.AbstractResponse;

public class LogisticsWarehouseListResponse extends AbstractResponse {
    private List<WarehouseDetail> warehouseDetails;

    public List<WarehouseDetail> getWarehouseDetails() {
        return warehouseDetails;
    }
}

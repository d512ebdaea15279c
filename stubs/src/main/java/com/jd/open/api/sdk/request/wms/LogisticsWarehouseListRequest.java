/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.wms;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.wms.LogisticsWarehouseListResponse;

public class LogisticsWarehouseListRequest extends AbstractRequest<LogisticsWarehouseListResponse> {
    public String getApiMethodName() {
        return "jingdong.logistics.warehouse.list";
    }
}

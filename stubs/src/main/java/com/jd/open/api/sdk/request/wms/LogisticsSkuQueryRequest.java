/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.wms;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.wms.LogisticsSkuQueryResponse;

public class LogisticsSkuQueryRequest extends AbstractRequest<LogisticsSkuQueryResponse> {
    private String joslGoodNo;
    private String isvGoodNo;

    public void setJoslGoodNo(String joslGoodNo) {
        this.joslGoodNo = joslGoodNo;
    }

    public void setIsvGoodNo(String isvGoodNo) {
        this.isvGoodNo = isvGoodNo;
    }

    public String getApiMethodName() {
        return "jingdong.logistics.sku.query";
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.wms;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.wms.LogisticsStockSearchResponse;

public class LogisticsStockSearchRequest extends AbstractRequest<LogisticsStockSearchResponse> {
    private String warehouseNo;
    private String goodsNo;
    private Integer currentPage;

    public void setWarehouseNo(String warehouseNo) {
        this.warehouseNo = warehouseNo;
    }

    public void setGoodsNo(String goodsNo) {
        this.goodsNo = goodsNo;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public String getApiMethodName() {
        return "jingdong.logistics.stock.search";
    }
}

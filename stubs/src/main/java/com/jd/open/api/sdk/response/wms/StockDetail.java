/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.wms;

public class StockDetail {
    private String goodsStatus;
    private String warehouseNo;
    private String goodsNo;
    private String availableQty;
    private String preemptionQty;
    private String stockQty;

    public String getGoodsStatus() {
        return goodsStatus;
    }

    public String getWarehouseNo() {
        return warehouseNo;
    }

    public String getGoodsNo() {
        return goodsNo;
    }

    public String getAvailableQty() {
        return availableQty;
    }

    public String getPreemptionQty() {
        return preemptionQty;
    }

    public String getStockQty() {
        return stockQty;
    }
}

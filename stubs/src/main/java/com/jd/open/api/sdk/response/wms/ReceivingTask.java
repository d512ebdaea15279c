/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.wms;

public class ReceivingTask {
    private String goodsNo;
    private String goodsStatus;
    private String qty;
    private String expectedQty;
    private String differenceRemark;

    public String getGoodsNo() {
        return goodsNo;
    }

    public String getGoodsStatus() {
        return goodsStatus;
    }

    public String getQty() {
        return qty;
    }

    public String getExpectedQty() {
        return expectedQty;
    }

    public String getDifferenceRemark() {
        return differenceRemark;
    }
}

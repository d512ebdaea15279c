/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.wms;

public class OtherInstoreOrderDetail {
    private String goodsNo;
    private String differenceRemark;
    private String goodsStatus;

    public String getGoodsNo() {
        return goodsNo;
    }

    public String getDifferenceRemark() {
        return differenceRemark;
    }

    public String getGoodsStatus() {
        return goodsStatus;
    }
}

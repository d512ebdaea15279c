/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.wms;

public class ResponseOrderOtherDetail {
    private String joslGoodNo;
    private String isvGoodNo;
    private String qty;
    private String goodsStatus;
    private String differenceRemark;

    public String getJoslGoodNo() {
        return joslGoodNo;
    }

    public String getIsvGoodNo() {
        return isvGoodNo;
    }

    public String getQty() {
        return qty;
    }

    public String getGoodsStatus() {
        return goodsStatus;
    }

    public String getDifferenceRemark() {
        return differenceRemark;
    }
}

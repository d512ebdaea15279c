/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.wms;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.wms.LogisticsOtherInstoreAddResponse;

/**
 * Each setter here only stores its value, and nothing in this stub reads the fields back. The SDK
 * class also has a getter for each field and sends these values as the parameters of the API call.
 */
public class LogisticsOtherInstoreAddRequest extends AbstractRequest<LogisticsOtherInstoreAddResponse> {
    private String instoreType;
    private String poNo;
    private String expectedDate;
    private String approver;
    private String warehouseNo;
    private String goodsNo;
    private String isvGoodsNo;
    private String expectedQty;
    private String goodsStatus;

    public void setInstoreType(String instoreType) {
        this.instoreType = instoreType;
    }

    public void setPoNo(String poNo) {
        this.poNo = poNo;
    }

    public void setExpectedDate(String expectedDate) {
        this.expectedDate = expectedDate;
    }

    public void setApprover(String approver) {
        this.approver = approver;
    }

    public void setWarehouseNo(String warehouseNo) {
        this.warehouseNo = warehouseNo;
    }

    public void setGoodsNo(String goodsNo) {
        this.goodsNo = goodsNo;
    }

    public void setIsvGoodsNo(String isvGoodsNo) {
        this.isvGoodsNo = isvGoodsNo;
    }

    public void setExpectedQty(String expectedQty) {
        this.expectedQty = expectedQty;
    }

    public void setGoodsStatus(String goodsStatus) {
        this.goodsStatus = goodsStatus;
    }

    public String getApiMethodName() {
        return "jingdong.logistics.other.instore.add";
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.wms;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.wms.LogisticsPoAddResponse;

/**
 * Each setter here only stores its value, and nothing in this stub reads the fields back. The SDK
 * class also has a getter for each field and sends these values as the parameters of the API call.
 */
public class LogisticsPoAddRequest extends AbstractRequest<LogisticsPoAddResponse> {
    private String channelsSellerNo;
    private String poNo;
    private String warehouseNo;
    private String expectDate;
    private String supplierName;
    private String supplierNo;
    private String approver;
    private String goodsNo;
    private String expectedQty;
    private String goodsStatus;

    public void setChannelsSellerNo(String channelsSellerNo) {
        this.channelsSellerNo = channelsSellerNo;
    }

    public void setPoNo(String poNo) {
        this.poNo = poNo;
    }

    public void setWarehouseNo(String warehouseNo) {
        this.warehouseNo = warehouseNo;
    }

    public void setExpectDate(String expectDate) {
        this.expectDate = expectDate;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    public void setSupplierNo(String supplierNo) {
        this.supplierNo = supplierNo;
    }

    public void setApprover(String approver) {
        this.approver = approver;
    }

    public void setGoodsNo(String goodsNo) {
        this.goodsNo = goodsNo;
    }

    public void setExpectedQty(String expectedQty) {
        this.expectedQty = expectedQty;
    }

    public void setGoodsStatus(String goodsStatus) {
        this.goodsStatus = goodsStatus;
    }

    public String getApiMethodName() {
        return "jingdong.logistics.po.add";
    }
}

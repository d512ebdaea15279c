/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.wms;

import java.util.Date;
import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.wms.LogisticsReturnorderAddResponse;

/**
 * Each setter here only stores its value, and nothing in this stub reads the fields back. The SDK
 * class also has a getter for each field and sends these values as the parameters of the API call.
 */
public class LogisticsReturnorderAddRequest extends AbstractRequest<LogisticsReturnorderAddResponse> {
    private String sellerNo;
    private String warehouseNo;
    private String inboundNo;
    private String joslOutboundNo;
    private Date expectedDate;
    private String isvSource;
    private String approver;
    private String goodsNo;
    private String expectedQty;
    private String stockMark;

    public void setSellerNo(String sellerNo) {
        this.sellerNo = sellerNo;
    }

    public void setWarehouseNo(String warehouseNo) {
        this.warehouseNo = warehouseNo;
    }

    public void setInboundNo(String inboundNo) {
        this.inboundNo = inboundNo;
    }

    public void setJoslOutboundNo(String joslOutboundNo) {
        this.joslOutboundNo = joslOutboundNo;
    }

    public void setExpectedDate(Date expectedDate) {
        this.expectedDate = expectedDate;
    }

    public void setIsvSource(String isvSource) {
        this.isvSource = isvSource;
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

    public void setStockMark(String stockMark) {
        this.stockMark = stockMark;
    }

    public String getApiMethodName() {
        return "jingdong.logistics.returnorder.add";
    }
}

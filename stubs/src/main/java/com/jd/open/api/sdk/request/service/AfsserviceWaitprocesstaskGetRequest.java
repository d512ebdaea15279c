/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.service;

import java.util.Date;
import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.service.AfsserviceWaitprocesstaskGetResponse;

/**
 * The filters here, including express code and approval dates, are only stored by this stub and
 * never read back, whereas the SDK class sends each set field as a parameter of the named API
 * call.
 */
public class AfsserviceWaitprocesstaskGetRequest extends AbstractRequest<AfsserviceWaitprocesstaskGetResponse> {
    private Integer afsServiceId;
    private Long orderId;
    private Date afsApplyTimeBegin;
    private Date afsApplyTimeEnd;
    private String customerPin;
    private Date approvedDateBegin;
    private Date approvedDateEnd;
    private String expressCode;
    private Integer pageNumber;
    private Integer pageSize;

    public void setAfsServiceId(int afsServiceId) {
        this.afsServiceId = afsServiceId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setAfsApplyTimeBegin(Date afsApplyTimeBegin) {
        this.afsApplyTimeBegin = afsApplyTimeBegin;
    }

    public void setAfsApplyTimeEnd(Date afsApplyTimeEnd) {
        this.afsApplyTimeEnd = afsApplyTimeEnd;
    }

    public void setCustomerPin(String customerPin) {
        this.customerPin = customerPin;
    }

    public void setApprovedDateBegin(Date approvedDateBegin) {
        this.approvedDateBegin = approvedDateBegin;
    }

    public void setApprovedDateEnd(Date approvedDateEnd) {
        this.approvedDateEnd = approvedDateEnd;
    }

    public void setExpressCode(String expressCode) {
        this.expressCode = expressCode;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getApiMethodName() {
        return "jingdong.afsservice.waitprocesstask.get";
    }
}

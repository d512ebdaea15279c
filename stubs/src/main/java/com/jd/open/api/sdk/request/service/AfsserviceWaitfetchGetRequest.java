/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.service;

import java.util.Date;
import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.service.AfsserviceWaitfetchGetResponse;

/**
 * This stub keeps the set values in private fields that nothing reads, while the SDK class passes
 * them on as parameters of the call.
 */
public class AfsserviceWaitfetchGetRequest extends AbstractRequest<AfsserviceWaitfetchGetResponse> {
    private Integer afsServiceId;
    private Long orderId;
    private Date afsApplyTimeBegin;
    private Date afsApplyTimeEnd;
    private String customerPin;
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

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getApiMethodName() {
        return "jingdong.afsservice.waitfetch.get";
    }
}

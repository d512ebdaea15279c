/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.workorder;

import java.util.Date;
import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.workorder.WosWorklistGetResponse;

/**
 * Setters box their primitive arguments into nullable fields, so any filter never set stays null;
 * nothing here reads the fields back, and only the API method name is supplied.
 */
public class WosWorklistGetRequest extends AbstractRequest<WosWorklistGetResponse> {
    private Integer status;
    private Long orderId;
    private Date beginDate;
    private Date endDate;
    private Integer pageNumber;
    private Integer pageSize;

    public void setStatus(int status) {
        this.status = status;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getApiMethodName() {
        return "jingdong.wos.worklist.get";
    }
}

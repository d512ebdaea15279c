/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.service;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.service.PopAfsRefundapplyQuerylistResponse;

/**
 * All filters here are plain strings plus page index and size, and this stub only stores them
 * without reading them, unlike the SDK class, which sends them as parameters of the named call.
 */
public class PopAfsRefundapplyQuerylistRequest extends AbstractRequest<PopAfsRefundapplyQuerylistResponse> {
    private String status;
    private String id;
    private String orderId;
    private String buyerId;
    private String buyerName;
    private String applyTimeStart;
    private String applyTimeEnd;
    private String checkTimeStart;
    private String checkTimeEnd;
    private Integer pageIndex;
    private Integer pageSize;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setBuyerId(String buyerId) {
        this.buyerId = buyerId;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public void setApplyTimeStart(String applyTimeStart) {
        this.applyTimeStart = applyTimeStart;
    }

    public void setApplyTimeEnd(String applyTimeEnd) {
        this.applyTimeEnd = applyTimeEnd;
    }

    public void setCheckTimeStart(String checkTimeStart) {
        this.checkTimeStart = checkTimeStart;
    }

    public void setCheckTimeEnd(String checkTimeEnd) {
        this.checkTimeEnd = checkTimeEnd;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getApiMethodName() {
        return "jingdong.pop.afs.refundapply.querylist";
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.order;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.order.OrderSearchResponse;

/**
 * Each setter only stores its value, and nothing in this stub reads the fields back, unlike the
 * SDK, which sends them as parameters.
 */
public class OrderSearchRequest extends AbstractRequest<OrderSearchResponse> {
    private String startDate;
    private String endDate;
    private String dateType;
    private String orderState;
    private String page;
    private String pageSize;
    private String optionalFields;
    private String sortType;

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setDateType(String dateType) {
        this.dateType = dateType;
    }

    public void setOrderState(String orderState) {
        this.orderState = orderState;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    public void setOptionalFields(String optionalFields) {
        this.optionalFields = optionalFields;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public String getApiMethodName() {
        return "jingdong.order.search";
    }
}

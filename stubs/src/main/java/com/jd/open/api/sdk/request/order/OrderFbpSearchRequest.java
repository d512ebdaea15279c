/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.order;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.order.OrderFbpSearchResponse;

/**
 * Set values are only stored here and never read, unlike the SDK, which sends them with the call.
 */
public class OrderFbpSearchRequest extends AbstractRequest<OrderFbpSearchResponse> {
    private String startDate;
    private String endDate;
    private String page;
    private String pageSize;
    private String optionalFields;

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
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

    public String getApiMethodName() {
        return "jingdong.order.fbp.search";
    }
}

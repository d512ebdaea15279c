/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.im;

import java.util.Date;
import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.im.ImPopSessionlistGetResponse;

/**
 * No getters or parameter building here, unlike the SDK request, which sends these fields.
 */
public class ImPopSessionlistGetRequest extends AbstractRequest<ImPopSessionlistGetResponse> {
    private String waiter;
    private Date startTime;
    private Date endTime;
    private Integer page;
    private Integer pageSize;

    public void setWaiter(String waiter) {
        this.waiter = waiter;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getApiMethodName() {
        return "jingdong.im.pop.sessionlist.get";
    }
}

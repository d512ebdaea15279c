/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.im;

import java.util.Date;
import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.im.ImPopReplystatGetResponse;

public class ImPopReplystatGetRequest extends AbstractRequest<ImPopReplystatGetResponse> {
    private String waiter;
    private Date startTime;
    private Date endTime;

    public void setWaiter(String waiter) {
        this.waiter = waiter;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getApiMethodName() {
        return "jingdong.im.pop.replystat.get";
    }
}

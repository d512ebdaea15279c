/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.im;

import java.util.Date;
import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.im.ImPopConsultAvgwaittimeGetResponse;

public class ImPopConsultAvgwaittimeGetRequest extends AbstractRequest<ImPopConsultAvgwaittimeGetResponse> {
    private String waiter;
    private Date date;

    public void setWaiter(String waiter) {
        this.waiter = waiter;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getApiMethodName() {
        return "jingdong.im.pop.consult.avgwaittime.get";
    }
}

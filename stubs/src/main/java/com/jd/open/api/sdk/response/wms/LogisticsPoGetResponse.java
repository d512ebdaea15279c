/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.wms;

import java.util.List;
import com.jd.open.api.sdk.response.AbstractResponse;

public class LogisticsPoGetResponse extends AbstractResponse {
    private String inboundNo;
    private String poNo;
    private String receivingStatus;
    private List<ReceivingTask> taskDetails;

    public String getInboundNo() {
        return inboundNo;
    }

    public String getPoNo() {
        return poNo;
    }

    public String getReceivingStatus() {
        return receivingStatus;
    }

    public List<ReceivingTask> getTaskDetails() {
        return taskDetails;
    }
}

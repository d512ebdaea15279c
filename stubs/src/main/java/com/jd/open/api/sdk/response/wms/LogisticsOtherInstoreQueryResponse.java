/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.wms;

import java.util.List;
import com.jd.open.api.sdk.response.AbstractResponse;

/**
 * No setter or constructor in this stub assigns these fields, so every getter returns null unless
 * reflection sets them; the SDK's class is filled from the service's reply.
 */
public class LogisticsOtherInstoreQueryResponse extends AbstractResponse {
    private String processCode;
    private String processStatus;
    private String errorMessage;
    private String inboundNo;
    private String poNo;
    private String inboundStatus;
    private String statusUpdateTime;
    private List<OtherInstoreOrderDetail> taskDetails;

    public String getProcessCode() {
        return processCode;
    }

    public String getProcessStatus() {
        return processStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getInboundNo() {
        return inboundNo;
    }

    public String getPoNo() {
        return poNo;
    }

    public String getInboundStatus() {
        return inboundStatus;
    }

    public String getStatusUpdateTime() {
        return statusUpdateTime;
    }

    public List<OtherInstoreOrderDetail> getTaskDetails() {
        return taskDetails;
    }
}

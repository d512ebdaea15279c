/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.wms;

/**
 * This stub never assigns its fields, so each getter returns null unless reflection sets them,
 * unlike the SDK's class, which the reply fills.
 */
public class ResponseReturnOrder {
    private String processCode;
    private String processStatus;
    private String errorMessage;
    private String joslInboundNo;
    private String returnOrderNo;
    private String joslOutboundNo;
    private String status;
    private String completeTime;

    public String getProcessCode() {
        return processCode;
    }

    public String getProcessStatus() {
        return processStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getJoslInboundNo() {
        return joslInboundNo;
    }

    public String getReturnOrderNo() {
        return returnOrderNo;
    }

    public String getJoslOutboundNo() {
        return joslOutboundNo;
    }

    public String getStatus() {
        return status;
    }

    public String getCompleteTime() {
        return completeTime;
    }
}

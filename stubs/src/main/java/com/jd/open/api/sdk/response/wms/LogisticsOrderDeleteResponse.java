/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.wms;

import com.jd.open.api.sdk.response.AbstractResponse;

public class LogisticsOrderDeleteResponse extends AbstractResponse {
    private String processCode;
    private String processStatus;
    private String errorMessage;

    public String getProcessCode() {
        return processCode;
    }

    public String getProcessStatus() {
        return processStatus;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

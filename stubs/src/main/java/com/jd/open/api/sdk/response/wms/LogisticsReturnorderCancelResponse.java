/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.wms;

import com.jd.open.api.sdk.response.AbstractResponse;

public class LogisticsReturnorderCancelResponse extends AbstractResponse {
    private ProcessResult processResult;

    public ProcessResult getProcessResult() {
        return processResult;
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.AfsServiceProcessFacade;

public class AfsSignatureOut {
    private String opName;
    private String remark;
    private String opTime;

    public String getOpName() {
        return opName;
    }

    public String getRemark() {
        return remark;
    }

    public String getOpTime() {
        return opTime;
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.service;

public class AfsLog {
    private String afsLogId;
    private String relationId;
    private String operateRemark;
    private String operatePin;
    private String operateName;
    private String operateDate;

    public String getAfsLogId() {
        return afsLogId;
    }

    public String getRelationId() {
        return relationId;
    }

    public String getOperateRemark() {
        return operateRemark;
    }

    public String getOperatePin() {
        return operatePin;
    }

    public String getOperateName() {
        return operateName;
    }

    public String getOperateDate() {
        return operateDate;
    }
}

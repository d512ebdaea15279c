/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.workorder;

import java.util.List;

/**
 * This stub never assigns its fields, so each getter returns null unless reflection sets them,
 * unlike the SDK's class, which the reply fills.
 */
public class SafWorkInfoDTO {
    private String replySubBiztypeName;
    private String sendBiztypeId;
    private String sendBiztypeName;
    private String replyBiztypeName;
    private String santisfaction;
    private String createDate;
    private List<SafWoOperDTO> operLogs;

    public String getReplySubBiztypeName() {
        return replySubBiztypeName;
    }

    public String getSendBiztypeId() {
        return sendBiztypeId;
    }

    public String getSendBiztypeName() {
        return sendBiztypeName;
    }

    public String getReplyBiztypeName() {
        return replyBiztypeName;
    }

    public String getSantisfaction() {
        return santisfaction;
    }

    public String getCreateDate() {
        return createDate;
    }

    public List<SafWoOperDTO> getOperLogs() {
        return operLogs;
    }
}

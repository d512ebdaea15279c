/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.workorder;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.workorder.RestWorkorderReplyResponse;

public class RestWorkorderReplyRequest extends AbstractRequest<RestWorkorderReplyResponse> {
    private Long workId;
    private String replyContent;
    private Long workType;
    private Long work2Type;

    public void setWorkId(long workId) {
        this.workId = workId;
    }

    public void setReplyContent(String replyContent) {
        this.replyContent = replyContent;
    }

    public void setWorkType(long workType) {
        this.workType = workType;
    }

    public void setWork2Type(long work2Type) {
        this.work2Type = work2Type;
    }

    public String getApiMethodName() {
        return "jingdong.rest.workorder.reply";
    }
}

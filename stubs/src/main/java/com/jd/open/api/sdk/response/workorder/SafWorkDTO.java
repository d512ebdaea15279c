/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.workorder;

public class SafWorkDTO {
    private String workId;
    private String orderId;
    private String content;
    private String statusName;
    private String createDate;

    public String getWorkId() {
        return workId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getContent() {
        return content;
    }

    public String getStatusName() {
        return statusName;
    }

    public String getCreateDate() {
        return createDate;
    }
}

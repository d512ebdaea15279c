/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.sku;

public class VenderRemark {
    private String orderId;
    private String remark;
    private String created;
    private String modified;
    private String flag;

    public String getOrderId() {
        return orderId;
    }

    public String getRemark() {
        return remark;
    }

    public String getCreated() {
        return created;
    }

    public String getModified() {
        return modified;
    }

    public String getFlag() {
        return flag;
    }
}

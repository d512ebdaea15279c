/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.after;

import com.jd.open.api.sdk.response.AbstractResponse;

public class AfterStateUpdateResponse extends AbstractResponse {
    private String returnId;
    private String venderId;
    private String modified;

    public String getReturnId() {
        return returnId;
    }

    public String getVenderId() {
        return venderId;
    }

    public String getModified() {
        return modified;
    }
}

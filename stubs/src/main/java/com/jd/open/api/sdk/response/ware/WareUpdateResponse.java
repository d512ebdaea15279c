/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.ware;

import com.jd.open.api.sdk.response.AbstractResponse;

public class WareUpdateResponse extends AbstractResponse {
    private String wareId;
    private String modified;

    public String getWareId() {
        return wareId;
    }

    public String getModified() {
        return modified;
    }
}

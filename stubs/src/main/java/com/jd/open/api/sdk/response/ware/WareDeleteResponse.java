/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.ware;

import com.jd.open.api.sdk.response.AbstractResponse;

public class WareDeleteResponse extends AbstractResponse {
    private String wareId;
    private String created;

    public String getWareId() {
        return wareId;
    }

    public String getCreated() {
        return created;
    }
}

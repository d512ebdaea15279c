/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.workorder;

import com.jd.open.api.sdk.response.AbstractResponse;

public class WosWorklistGetResponse extends AbstractResponse {
    private SafWorkPage page;

    public SafWorkPage getPage() {
        return page;
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.service;

import java.util.List;

public class PageAfsLog {
    private List<AfsLog> result;

    public List<AfsLog> getResult() {
        return result;
    }
}

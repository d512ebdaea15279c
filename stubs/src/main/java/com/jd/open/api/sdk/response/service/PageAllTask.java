/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.service;

import java.util.List;

public class PageAllTask {
    private String totalCount;
    private List<AfsServiceMessage> result;

    public String getTotalCount() {
        return totalCount;
    }

    public List<AfsServiceMessage> getResult() {
        return result;
    }
}

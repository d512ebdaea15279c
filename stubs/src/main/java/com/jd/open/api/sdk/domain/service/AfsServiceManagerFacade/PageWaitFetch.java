/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.AfsServiceManagerFacade;

import java.util.List;

public class PageWaitFetch {
    private String totalCount;
    private List<AfsPopApplyFetchWaitFetch> result;

    public String getTotalCount() {
        return totalCount;
    }

    public List<AfsPopApplyFetchWaitFetch> getResult() {
        return result;
    }
}

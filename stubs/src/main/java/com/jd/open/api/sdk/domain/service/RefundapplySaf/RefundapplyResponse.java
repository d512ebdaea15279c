/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.RefundapplySaf;

import java.util.List;

public class RefundapplyResponse {
    private String count;
    private String resultInfo;
    private List<QueryMap> results;

    public String getCount() {
        return count;
    }

    public String getResultInfo() {
        return resultInfo;
    }

    public List<QueryMap> getResults() {
        return results;
    }
}

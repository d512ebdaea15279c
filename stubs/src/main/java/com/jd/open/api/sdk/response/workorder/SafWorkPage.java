/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.workorder;

import java.util.List;

public class SafWorkPage {
    private String totalCount;
    private List<SafWorkDTO> result;

    public String getTotalCount() {
        return totalCount;
    }

    public List<SafWorkDTO> getResult() {
        return result;
    }
}

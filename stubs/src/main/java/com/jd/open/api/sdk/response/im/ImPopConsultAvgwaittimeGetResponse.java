/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.im;

import com.jd.open.api.sdk.response.AbstractResponse;

public class ImPopConsultAvgwaittimeGetResponse extends AbstractResponse {
    private String avgTime;

    public String getAvgTime() {
        return avgTime;
    }
}

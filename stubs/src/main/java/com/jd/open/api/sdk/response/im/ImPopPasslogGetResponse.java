/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.im;

import java.util.List;
import com.jd.open.api.sdk.response.AbstractResponse;

public class ImPopPasslogGetResponse extends AbstractResponse {
    private List<PassLog> passLog;

    public List<PassLog> getPassLog() {
        return passLog;
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.workorder;

import java.util.List;
import com.jd.open.api.sdk.response.AbstractResponse;

public class WosWorkinfoGetResponse extends AbstractResponse {
    private List<SafWorkInfoDTO> result;

    public List<SafWorkInfoDTO> getResult() {
        return result;
    }
}

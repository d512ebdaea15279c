/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.workorder;

import java.util.List;
import com.jd.open.api.sdk.response.AbstractResponse;

public class WosSubbiztypelistGetResponse extends AbstractResponse {
    private List<SafBiztypeDTO> safBiztypeDtos;

    public List<SafBiztypeDTO> getSafBiztypeDtos() {
        return safBiztypeDtos;
    }
}

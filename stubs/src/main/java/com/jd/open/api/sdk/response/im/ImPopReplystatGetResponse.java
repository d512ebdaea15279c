/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.im;

import java.util.List;
import com.jd.open.api.sdk.response.AbstractResponse;

public class ImPopReplystatGetResponse extends AbstractResponse {
    private List<WaiterDailyStat> waiterDailyStat;

    public List<WaiterDailyStat> getWaiterDailyStat() {
        return waiterDailyStat;
    }
}

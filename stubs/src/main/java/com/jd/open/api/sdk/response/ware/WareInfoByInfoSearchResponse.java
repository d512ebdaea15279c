/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.ware;

import java.util.List;
import com.jd.open.api.sdk.domain.ware.Ware;
import com.jd.open.api.sdk.response.AbstractResponse;

public class WareInfoByInfoSearchResponse extends AbstractResponse {
    private List<Ware> wareInfos;
    private String total;

    public List<Ware> getWareInfos() {
        return wareInfos;
    }

    public String getTotal() {
        return total;
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.ware;

import java.util.List;
import com.jd.open.api.sdk.domain.ware.Ware;
import com.jd.open.api.sdk.response.AbstractResponse;

public class WareDelistingGetResponse extends AbstractResponse {
    private List<Ware> wareInfos;

    public List<Ware> getWareInfos() {
        return wareInfos;
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.ware;

import java.util.List;
import com.jd.open.api.sdk.domain.ware.WarePropimg;
import com.jd.open.api.sdk.response.AbstractResponse;

public class WarePropimgsGetResponse extends AbstractResponse {
    private List<WarePropimg> warePropimg;

    public List<WarePropimg> getWarePropimg() {
        return warePropimg;
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.kuaiche;

import java.util.List;
import com.jd.open.api.sdk.response.AbstractResponse;

public class KuaicheZnSpacePageByTypeSearchResponse extends AbstractResponse {
    private List<SpacePageInfo> spacePageInfoList;

    public List<SpacePageInfo> getSpacePageInfoList() {
        return spacePageInfoList;
    }
}

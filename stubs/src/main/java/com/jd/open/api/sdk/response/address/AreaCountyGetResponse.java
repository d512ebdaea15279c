/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.address;

import com.jd.open.api.sdk.response.AbstractResponse;

public class AreaCountyGetResponse extends AbstractResponse {
    private String success;
    private AreaListBeanVO[] countyAreas;

    public String getSuccess() {
        return success;
    }

    public AreaListBeanVO[] getCountyAreas() {
        return countyAreas;
    }
}

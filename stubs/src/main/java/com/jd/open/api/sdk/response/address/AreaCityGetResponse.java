/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.address;

import com.jd.open.api.sdk.response.AbstractResponse;

public class AreaCityGetResponse extends AbstractResponse {
    private String success;
    private AreaListBeanVO[] cityAreas;

    public String getSuccess() {
        return success;
    }

    public AreaListBeanVO[] getCityAreas() {
        return cityAreas;
    }
}

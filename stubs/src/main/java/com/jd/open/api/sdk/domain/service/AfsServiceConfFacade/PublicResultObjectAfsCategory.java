/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.AfsServiceConfFacade;

import java.util.List;

public class PublicResultObjectAfsCategory {
    private String resultCode;
    private List<AfsCategoryOut> afsCategoryList;

    public String getResultCode() {
        return resultCode;
    }

    public List<AfsCategoryOut> getAfsCategoryList() {
        return afsCategoryList;
    }
}

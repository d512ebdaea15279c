/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.AfsServiceConfFacade;

import java.util.List;

public class PublicResultObjectMajorCategory {
    private String resultCode;
    private List<AfsCategoryOutMajor> majorCategoryList;

    public String getResultCode() {
        return resultCode;
    }

    public List<AfsCategoryOutMajor> getMajorCategoryList() {
        return majorCategoryList;
    }
}

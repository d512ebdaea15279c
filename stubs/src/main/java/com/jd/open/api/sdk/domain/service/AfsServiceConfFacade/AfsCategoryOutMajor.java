/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.service.AfsServiceConfFacade;

public class AfsCategoryOutMajor {
    private String afsCategoryId;
    private String afsCategoryName;

    public String getAfsCategoryId() {
        return afsCategoryId;
    }

    public String getAfsCategoryName() {
        return afsCategoryName;
    }
}

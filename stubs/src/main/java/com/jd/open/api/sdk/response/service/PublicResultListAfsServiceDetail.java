/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.service;

import java.util.List;

public class PublicResultListAfsServiceDetail {
    private String resultCode;
    private List<AfsServiceDetail> modelList;

    public String getResultCode() {
        return resultCode;
    }

    public List<AfsServiceDetail> getModelList() {
        return modelList;
    }
}

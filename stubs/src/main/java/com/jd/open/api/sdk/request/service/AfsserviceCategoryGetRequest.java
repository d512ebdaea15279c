/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.service;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.service.AfsserviceCategoryGetResponse;

public class AfsserviceCategoryGetRequest extends AbstractRequest<AfsserviceCategoryGetResponse> {
    private Integer afsCategoryId;

    public void setAfsCategoryId(int afsCategoryId) {
        this.afsCategoryId = afsCategoryId;
    }

    public String getApiMethodName() {
        return "jingdong.afsservice.category.get";
    }
}

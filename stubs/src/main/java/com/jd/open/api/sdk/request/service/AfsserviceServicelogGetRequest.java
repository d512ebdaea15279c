/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.service;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.service.AfsserviceServicelogGetResponse;

public class AfsserviceServicelogGetRequest extends AbstractRequest<AfsserviceServicelogGetResponse> {
    private Integer afsServiceId;
    private Integer pageNumber;
    private Integer pageSize;

    public void setAfsServiceId(int afsServiceId) {
        this.afsServiceId = afsServiceId;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getApiMethodName() {
        return "jingdong.afsservice.servicelog.get";
    }
}

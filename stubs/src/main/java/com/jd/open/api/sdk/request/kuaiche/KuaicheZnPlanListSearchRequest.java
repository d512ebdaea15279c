/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.kuaiche;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.kuaiche.KuaicheZnPlanListSearchResponse;

/**
 * Search filters and paging values are only stored; the SDK request, unlike this stub, turns them
 * into API parameters.
 */
public class KuaicheZnPlanListSearchRequest extends AbstractRequest<KuaicheZnPlanListSearchResponse> {
    private String planName;
    private String mode;
    private Integer status;
    private String isQueryByStatus;
    private Integer begin;
    private Integer end;
    private Integer pageSize;
    private Integer pageIndex;

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setIsQueryByStatus(String isQueryByStatus) {
        this.isQueryByStatus = isQueryByStatus;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public String getApiMethodName() {
        return "jingdong.kuaiche.zn.plan.list.search";
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.kuaiche;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.kuaiche.KuaicheZnKeywordgroupListSearchResponse;

/**
 * Setters only store values here; the SDK request, unlike this stub, builds API parameters from
 * them.
 */
public class KuaicheZnKeywordgroupListSearchRequest extends AbstractRequest<KuaicheZnKeywordgroupListSearchResponse> {
    private Long thirdCategoryId;
    private String sortField;
    private Integer sortType;
    private Integer pageSize;
    private Integer pageIndex;

    public void setThirdCategoryId(Long thirdCategoryId) {
        this.thirdCategoryId = thirdCategoryId;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public String getApiMethodName() {
        return "jingdong.kuaiche.zn.keywordgroup.list.search";
    }
}

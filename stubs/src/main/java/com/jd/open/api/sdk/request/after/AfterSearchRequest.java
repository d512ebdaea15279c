/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.after;

import java.util.List;
import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.after.AfterSearchResponse;

public class AfterSearchRequest extends AbstractRequest<AfterSearchResponse> {
    private List queryFields;
    private String selectFields;
    private String page;
    private String pageSize;

    public void setQueryFields(List queryFields) {
        this.queryFields = queryFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    public String getApiMethodName() {
        return "jingdong.after.search";
    }
}

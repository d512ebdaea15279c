/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.ware;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.ware.WarePropimgsSearchResponse;

public class WarePropimgsSearchRequest extends AbstractRequest<WarePropimgsSearchResponse> {
    private String wareId;
    private String page;
    private String pageSize;
    private String fields;

    public void setWareId(String wareId) {
        this.wareId = wareId;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getApiMethodName() {
        return "jingdong.ware.propimgs.search";
    }
}

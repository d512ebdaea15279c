/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.ware;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.ware.WareDelistingGetResponse;

/**
 * Setters store values this stub never reads; the SDK class sends them as parameters.
 */
public class WareDelistingGetRequest extends AbstractRequest<WareDelistingGetResponse> {
    private String page;
    private String pageSize;
    private String cid;
    private String startModified;
    private String endModified;
    private String fields;

    public void setPage(String page) {
        this.page = page;
    }

    public void setPageSize(String pageSize) {
        this.pageSize = pageSize;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setStartModified(String startModified) {
        this.startModified = startModified;
    }

    public void setEndModified(String endModified) {
        this.endModified = endModified;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getApiMethodName() {
        return "jingdong.ware.delisting.get";
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.kuaiche;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.kuaiche.KuaicheAccountIncomexpenseSearchResponse;

/**
 * Long fields are only stored; this stub does not build API parameters from them, as the SDK
 * request does.
 */
public class KuaicheAccountIncomexpenseSearchRequest extends AbstractRequest<KuaicheAccountIncomexpenseSearchResponse> {
    private Long inOutType;
    private Long type;
    private Long checkType;
    private Long pageSize;
    private Long pageIndex;

    public void setInOutType(long inOutType) {
        this.inOutType = inOutType;
    }

    public void setType(long type) {
        this.type = type;
    }

    public void setCheckType(long checkType) {
        this.checkType = checkType;
    }

    public void setPageSize(long pageSize) {
        this.pageSize = pageSize;
    }

    public void setPageIndex(long pageIndex) {
        this.pageIndex = pageIndex;
    }

    public String getApiMethodName() {
        return "jingdong.kuaiche.account.incomexpense.search";
    }
}

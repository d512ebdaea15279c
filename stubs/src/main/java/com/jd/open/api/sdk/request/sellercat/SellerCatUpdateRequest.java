/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.sellercat;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.sellercat.SellerCatUpdateResponse;

public class SellerCatUpdateRequest extends AbstractRequest<SellerCatUpdateResponse> {
    private String cid;
    private String name;
    private Boolean homeShow;

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHomeShow(boolean homeShow) {
        this.homeShow = homeShow;
    }

    public String getApiMethodName() {
        return "jingdong.seller.cat.update";
    }
}

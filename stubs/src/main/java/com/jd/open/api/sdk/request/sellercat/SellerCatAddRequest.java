/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.sellercat;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.sellercat.SellerCatAddResponse;

public class SellerCatAddRequest extends AbstractRequest<SellerCatAddResponse> {
    private String parentId;
    private String name;
    private Boolean open;
    private Boolean homeShow;

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public void setHomeShow(boolean homeShow) {
        this.homeShow = homeShow;
    }

    public String getApiMethodName() {
        return "jingdong.seller.cat.add";
    }
}

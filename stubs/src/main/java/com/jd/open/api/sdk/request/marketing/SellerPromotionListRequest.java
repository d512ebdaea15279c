/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.marketing;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.marketing.SellerPromotionListResponse;

/**
 * The fields are only stored, with no getters or serialization, whereas the SDK sends them as
 * query parameters.
 */
public class SellerPromotionListRequest extends AbstractRequest<SellerPromotionListResponse> {
    private Integer type;
    private Integer status;
    private String beginTime;
    private String endTime;
    private Long skuId;
    private Integer page;
    private Integer size;

    public void setType(int type) {
        this.type = type;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setSkuId(long skuId) {
        this.skuId = skuId;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getApiMethodName() {
        return "jingdong.seller.promotion.list";
    }
}

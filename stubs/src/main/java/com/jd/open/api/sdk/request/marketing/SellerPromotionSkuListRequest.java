/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.marketing;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.marketing.SellerPromotionSkuListResponse;

/**
 * Setters just store fields that this stub never reads, while the SDK forwards them as parameters.
 */
public class SellerPromotionSkuListRequest extends AbstractRequest<SellerPromotionSkuListResponse> {
    private Long wareId;
    private Long skuId;
    private Long promoId;
    private Integer bindType;
    private Integer page;
    private Integer size;

    public void setWareId(long wareId) {
        this.wareId = wareId;
    }

    public void setSkuId(long skuId) {
        this.skuId = skuId;
    }

    public void setPromoId(long promoId) {
        this.promoId = promoId;
    }

    public void setBindType(int bindType) {
        this.bindType = bindType;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getApiMethodName() {
        return "jingdong.seller.promotion.sku.list";
    }
}

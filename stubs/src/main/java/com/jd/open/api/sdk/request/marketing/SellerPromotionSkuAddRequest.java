/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.marketing;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.marketing.SellerPromotionSkuAddResponse;

/**
 * This stub keeps each setter value privately and never uses it, whereas the SDK request sends
 * them to the API.
 */
public class SellerPromotionSkuAddRequest extends AbstractRequest<SellerPromotionSkuAddResponse> {
    private Long promoId;
    private String skuIds;
    private String jdPrices;
    private String promoPrices;
    private String seq;
    private String num;
    private String bindType;

    public void setPromoId(long promoId) {
        this.promoId = promoId;
    }

    public void setSkuIds(String skuIds) {
        this.skuIds = skuIds;
    }

    public void setJdPrices(String jdPrices) {
        this.jdPrices = jdPrices;
    }

    public void setPromoPrices(String promoPrices) {
        this.promoPrices = promoPrices;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public void setBindType(String bindType) {
        this.bindType = bindType;
    }

    public String getApiMethodName() {
        return "jingdong.seller.promotion.sku.add";
    }
}

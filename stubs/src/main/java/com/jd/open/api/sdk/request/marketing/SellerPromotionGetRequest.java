/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.marketing;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.marketing.SellerPromotionGetResponse;

public class SellerPromotionGetRequest extends AbstractRequest<SellerPromotionGetResponse> {
    private Long promoId;

    public void setPromoId(long promoId) {
        this.promoId = promoId;
    }

    public String getApiMethodName() {
        return "jingdong.seller.promotion.get";
    }
}

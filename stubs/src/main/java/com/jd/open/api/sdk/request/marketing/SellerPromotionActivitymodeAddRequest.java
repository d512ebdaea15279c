/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.marketing;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.marketing.SellerPromotionActivitymodeAddResponse;

/**
 * Values are only stored here; the SDK request also sends them as API parameters.
 */
public class SellerPromotionActivitymodeAddRequest extends AbstractRequest<SellerPromotionActivitymodeAddResponse> {
    private Long promoId;
    private Integer numBound;
    private Integer freqBound;
    private Integer perMaxNum;
    private Integer perMinNum;

    public void setPromoId(long promoId) {
        this.promoId = promoId;
    }

    public void setNumBound(int numBound) {
        this.numBound = numBound;
    }

    public void setFreqBound(int freqBound) {
        this.freqBound = freqBound;
    }

    public void setPerMaxNum(int perMaxNum) {
        this.perMaxNum = perMaxNum;
    }

    public void setPerMinNum(int perMinNum) {
        this.perMinNum = perMinNum;
    }

    public String getApiMethodName() {
        return "jingdong.seller.promotion.activitymode.add";
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.marketing;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.marketing.SellerPromotionOrdermodeAddResponse;

/**
 * Values set here stay in private fields that this stub never reads, unlike the SDK, which submits
 * them.
 */
public class SellerPromotionOrdermodeAddRequest extends AbstractRequest<SellerPromotionOrdermodeAddResponse> {
    private Long promoId;
    private Integer favorMode;
    private String quota;
    private String rate;
    private String plus;
    private String minus;
    private String link;

    public void setPromoId(long promoId) {
        this.promoId = promoId;
    }

    public void setFavorMode(int favorMode) {
        this.favorMode = favorMode;
    }

    public void setQuota(String quota) {
        this.quota = quota;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public void setPlus(String plus) {
        this.plus = plus;
    }

    public void setMinus(String minus) {
        this.minus = minus;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getApiMethodName() {
        return "jingdong.seller.promotion.ordermode.add";
    }
}

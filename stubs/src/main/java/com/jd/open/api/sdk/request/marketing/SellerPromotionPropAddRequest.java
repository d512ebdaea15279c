/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.marketing;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.marketing.SellerPromotionPropAddResponse;

public class SellerPromotionPropAddRequest extends AbstractRequest<SellerPromotionPropAddResponse> {
    private Long promoId;
    private String type;
    private String num;
    private String usedWay;

    public void setPromoId(long promoId) {
        this.promoId = promoId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public void setUsedWay(String usedWay) {
        this.usedWay = usedWay;
    }

    public String getApiMethodName() {
        return "jingdong.seller.promotion.prop.add";
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.marketing;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.marketing.SellerPromotionAddResponse;

/**
 * Setters only store values that nothing here reads or sends, unlike the SDK request, which passes
 * them as call parameters.
 */
public class SellerPromotionAddRequest extends AbstractRequest<SellerPromotionAddResponse> {
    private String name;
    private Integer type;
    private String beginTime;
    private String endTime;
    private Integer bound;
    private Integer member;
    private String slogan;
    private String comment;

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setBound(int bound) {
        this.bound = bound;
    }

    public void setMember(int member) {
        this.member = member;
    }

    public void setSlogan(String slogan) {
        this.slogan = slogan;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getApiMethodName() {
        return "jingdong.seller.promotion.add";
    }
}

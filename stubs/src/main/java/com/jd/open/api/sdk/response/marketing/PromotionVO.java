/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.marketing;

/**
 * Holds a promotion's name, type, bound, times, member, slogan and status as strings; nothing here
 * assigns them.
 */
public class PromotionVO {
    private String promoId;
    private String name;
    private String type;
    private String bound;
    private String beginTime;
    private String endTime;
    private String member;
    private String slogan;
    private String comment;
    private String status;

    public String getPromoId() {
        return promoId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getBound() {
        return bound;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getMember() {
        return member;
    }

    public String getSlogan() {
        return slogan;
    }

    public String getComment() {
        return comment;
    }

    public String getStatus() {
        return status;
    }
}

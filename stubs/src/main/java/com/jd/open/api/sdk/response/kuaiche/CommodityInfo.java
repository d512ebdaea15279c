/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.kuaiche;

import java.util.List;

/**
 * Holds an ad material's SKU, titles, URLs, price, SPU list, plan, review and label fields;
 * nothing here assigns them, so getters return null unless set reflectively.
 */
public class CommodityInfo {
    private String skuId;
    private String title;
    private String originalTitle;
    private String materialUrl;
    private String targetUrl;
    private String price;
    private List<CommoditySpu> materialSpu;
    private String id;
    private String planId;
    private String spaceId;
    private String reviewStatus;
    private String reviewMark;
    private List<Integer> showDays;
    private MaterialLabelVO materialLabel;

    public String getSkuId() {
        return skuId;
    }

    public String getTitle() {
        return title;
    }

    public String getOriginalTitle() {
        return originalTitle;
    }

    public String getMaterialUrl() {
        return materialUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public String getPrice() {
        return price;
    }

    public List<CommoditySpu> getMaterialSpu() {
        return materialSpu;
    }

    public String getId() {
        return id;
    }

    public String getPlanId() {
        return planId;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public String getReviewStatus() {
        return reviewStatus;
    }

    public String getReviewMark() {
        return reviewMark;
    }

    public List<Integer> getShowDays() {
        return showDays;
    }

    public MaterialLabelVO getMaterialLabel() {
        return materialLabel;
    }
}

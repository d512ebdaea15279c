/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.kuaiche;

import java.util.List;

/**
 * Holds goods code, names, images, class lists and similar SKUs; no setter or constructor fills
 * them, so getters return null here.
 */
public class JosGoodsInfo {
    private String code;
    private String wpName;
    private String imageUrl;
    private String wName;
    private String wpId;
    private List<String> classNames;
    private List<Integer> classIds;
    private List<String> imageUrls;
    private List<JosSkuInfo> skuSimilars;

    public String getCode() {
        return code;
    }

    public String getWpName() {
        return wpName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getWName() {
        return wName;
    }

    public String getWpId() {
        return wpId;
    }

    public List<String> getClassNames() {
        return classNames;
    }

    public List<Integer> getClassIds() {
        return classIds;
    }

    public List<String> getImageUrls() {
        return imageUrls;
    }

    public List<JosSkuInfo> getSkuSimilars() {
        return skuSimilars;
    }
}

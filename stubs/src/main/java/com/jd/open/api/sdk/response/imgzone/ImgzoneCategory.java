/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.imgzone;

public class ImgzoneCategory {
    private String cateId;
    private String cateName;
    private String cateLevel;
    private String parentCateId;
    private String cateOrder;
    private String created;
    private String modified;

    public String getCateId() {
        return cateId;
    }

    public String getCateName() {
        return cateName;
    }

    public String getCateLevel() {
        return cateLevel;
    }

    public String getParentCateId() {
        return parentCateId;
    }

    public String getCateOrder() {
        return cateOrder;
    }

    public String getCreated() {
        return created;
    }

    public String getModified() {
        return modified;
    }
}

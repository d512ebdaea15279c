/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.imgzone;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.imgzone.ImgzoneCategoryQueryResponse;

public class ImgzoneCategoryQueryRequest extends AbstractRequest<ImgzoneCategoryQueryResponse> {
    private Integer cateId;
    private String cateName;
    private Integer parentCateId;

    public void setCateId(int cateId) {
        this.cateId = cateId;
    }

    public void setCateName(String cateName) {
        this.cateName = cateName;
    }

    public void setParentCateId(int parentCateId) {
        this.parentCateId = parentCateId;
    }

    public String getApiMethodName() {
        return "jingdong.imgzone.category.query";
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.category;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.category.CategoryAttributeValueSearchResponse;

public class CategoryAttributeValueSearchRequest extends AbstractRequest<CategoryAttributeValueSearchResponse> {
    private String fields;
    private String avs;

    public void setFields(String fields) {
        this.fields = fields;
    }

    public void setAvs(String avs) {
        this.avs = avs;
    }

    public String getApiMethodName() {
        return "jingdong.category.attribute.value.search";
    }
}

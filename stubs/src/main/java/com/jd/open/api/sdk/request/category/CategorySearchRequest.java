/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.category;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.category.CategorySearchResponse;

public class CategorySearchRequest extends AbstractRequest<CategorySearchResponse> {
    private String fields;

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getApiMethodName() {
        return "jingdong.category.search";
    }
}

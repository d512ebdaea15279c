/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.request.category;

import com.jd.open.api.sdk.request.AbstractRequest;
import com.jd.open.api.sdk.response.category.CategoryAttributeSearchResponse;

/**
 * This stub has setters but no getters, unlike the SDK class; set values leave only through
 * getParams.
 */
public class CategoryAttributeSearchRequest extends AbstractRequest<CategoryAttributeSearchResponse> {
    private String fields;
    private String cid;
    private String keyProp;
    private String saleProp;
    private String aid;

    public void setFields(String fields) {
        this.fields = fields;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setKeyProp(String keyProp) {
        this.keyProp = keyProp;
    }

    public void setSaleProp(String saleProp) {
        this.saleProp = saleProp;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getApiMethodName() {
        return "jingdong.category.attribute.search";
    }
}

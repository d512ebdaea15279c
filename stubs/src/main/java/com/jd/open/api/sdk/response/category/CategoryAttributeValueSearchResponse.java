/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.category;

import java.util.List;
import com.jd.open.api.sdk.domain.category.AttValue;
import com.jd.open.api.sdk.response.AbstractResponse;

public class CategoryAttributeValueSearchResponse extends AbstractResponse {
    private List<AttValue> attValues;

    public List<AttValue> getAttValues() {
        return attValues;
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.marketing;

import com.jd.open.api.sdk.response.AbstractResponse;

public class SellerPromotionResumeResponse extends AbstractResponse {
    private String count;

    public String getCount() {
        return count;
    }
}

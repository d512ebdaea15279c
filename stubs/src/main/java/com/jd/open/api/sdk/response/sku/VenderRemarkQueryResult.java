/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.sku;

public class VenderRemarkQueryResult {
    private ApiJosResult apiJosResult;
    private VenderRemark venderRemark;

    public ApiJosResult getApiJosResult() {
        return apiJosResult;
    }

    public VenderRemark getVenderRemark() {
        return venderRemark;
    }
}

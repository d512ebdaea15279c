/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.seller;

import java.util.List;
import com.jd.open.api.sdk.response.AbstractResponse;

public class PopVenderCenerVenderBrandQueryResponse extends AbstractResponse {
    private List<VenderBrandPubInfo> brandList;

    public List<VenderBrandPubInfo> getBrandList() {
        return brandList;
    }
}

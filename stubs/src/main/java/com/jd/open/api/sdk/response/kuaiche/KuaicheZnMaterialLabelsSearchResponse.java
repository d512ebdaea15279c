/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.kuaiche;

import java.util.List;
import com.jd.open.api.sdk.response.AbstractResponse;

public class KuaicheZnMaterialLabelsSearchResponse extends AbstractResponse {
    private List<MaterialLableJO> materialLabelList;

    public List<MaterialLableJO> getMaterialLabelList() {
        return materialLabelList;
    }
}

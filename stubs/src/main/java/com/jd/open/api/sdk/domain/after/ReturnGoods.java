/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.after;

import java.util.List;

public class ReturnGoods {
    private String totalNum;
    private List<ReturnInfo> returnInfos;

    public String getTotalNum() {
        return totalNum;
    }

    public List<ReturnInfo> getReturnInfos() {
        return returnInfos;
    }
}

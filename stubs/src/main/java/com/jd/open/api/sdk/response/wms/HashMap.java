/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.wms;

import java.util.List;

public class HashMap {
    private List<ResponseOrderStatus> orderList;

    public List<ResponseOrderStatus> getOrderList() {
        return orderList;
    }
}

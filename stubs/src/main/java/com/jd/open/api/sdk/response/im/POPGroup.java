/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.im;

import java.util.List;

public class POPGroup {
    private String shopName;
    private String shopUrl;
    private String waiterCount;
    private List<Waiter> waiterList;

    public String getShopName() {
        return shopName;
    }

    public String getShopUrl() {
        return shopUrl;
    }

    public String getWaiterCount() {
        return waiterCount;
    }

    public List<Waiter> getWaiterList() {
        return waiterList;
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.udp.ShopSalesTop15Interface;

import java.util.List;

public class ShopSalesTop15ResultDTO {
    private String totalSize;
    private String message;
    private List<ShopSalesTop15Response> list;

    public String getTotalSize() {
        return totalSize;
    }

    public String getMessage() {
        return message;
    }

    public List<ShopSalesTop15Response> getList() {
        return list;
    }
}

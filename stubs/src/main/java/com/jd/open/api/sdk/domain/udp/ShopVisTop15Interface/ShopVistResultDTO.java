/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.udp.ShopVisTop15Interface;

import java.util.List;

public class ShopVistResultDTO {
    private String totalSize;
    private String message;
    private List<ShopVisTop15Response> list;

    public String getTotalSize() {
        return totalSize;
    }

    public String getMessage() {
        return message;
    }

    public List<ShopVisTop15Response> getList() {
        return list;
    }
}

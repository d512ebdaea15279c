/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.udp;

import java.util.List;

public class ShopUvResultDTO {
    private String totalSize;
    private String message;
    private List<ShopUvTop15Response> list;

    public String getTotalSize() {
        return totalSize;
    }

    public String getMessage() {
        return message;
    }

    public List<ShopUvTop15Response> getList() {
        return list;
    }
}

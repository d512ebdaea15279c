/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.udp.ShopVolTop15Interface;

import java.util.List;

public class ShopVolResultDTO {
    private String totalSize;
    private String message;
    private List<ShopVolTop15Response> list;

    public String getTotalSize() {
        return totalSize;
    }

    public String getMessage() {
        return message;
    }

    public List<ShopVolTop15Response> getList() {
        return list;
    }
}

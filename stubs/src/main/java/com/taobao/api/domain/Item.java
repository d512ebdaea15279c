/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.domain;

public class Item {

    private String detailUrl;
    private Long numIid;

    public String getDetailUrl() {
        return detailUrl;
    }

    public Long getNumIid() {
        return numIid;
    }
}

/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.domain;

public class Sku {

    private String outerId;
    private String properties;

    public String getOuterId() {
        return outerId;
    }

    public String getProperties() {
        return properties;
    }
}

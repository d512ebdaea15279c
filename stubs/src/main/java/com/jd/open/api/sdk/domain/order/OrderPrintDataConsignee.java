/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.order;

public class OrderPrintDataConsignee {
    private String consName;
    private String consPhone;
    private String consAddress;
    private String consHandset;

    public String getConsName() {
        return consName;
    }

    public String getConsPhone() {
        return consPhone;
    }

    public String getConsAddress() {
        return consAddress;
    }

    public String getConsHandset() {
        return consHandset;
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.order;

public class OrderPrintDataWare {
    private String wareId;
    private String wareName;
    private String num;
    private String jdPrice;
    private String price;
    private String produceNo;

    public String getWareId() {
        return wareId;
    }

    public String getWareName() {
        return wareName;
    }

    public String getNum() {
        return num;
    }

    public String getJdPrice() {
        return jdPrice;
    }

    public String getPrice() {
        return price;
    }

    public String getProduceNo() {
        return produceNo;
    }
}

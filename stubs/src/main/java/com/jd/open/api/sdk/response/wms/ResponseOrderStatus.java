/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response.wms;

import java.util.List;

public class ResponseOrderStatus {
    private String receiptNo;
    private List<OrderPackageDetail> orderPackageDetails;
    private List<OrderStatusDetail> orderStatusDetails;

    public String getReceiptNo() {
        return receiptNo;
    }

    public List<OrderPackageDetail> getOrderPackageDetails() {
        return orderPackageDetails;
    }

    public List<OrderStatusDetail> getOrderStatusDetails() {
        return orderStatusDetails;
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.delivery.OrderInfoJosService;

public class SendResultInfoDTO {
    private String code;
    private String message;
    private String deliveryId;
    private String orderId;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDeliveryId() {
        return deliveryId;
    }

    public String getOrderId() {
        return orderId;
    }
}

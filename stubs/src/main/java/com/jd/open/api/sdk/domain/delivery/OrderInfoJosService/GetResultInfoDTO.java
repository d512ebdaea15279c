/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.domain.delivery.OrderInfoJosService;

public class GetResultInfoDTO {
    private String code;
    private String message;
    private String deliveryIdList;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDeliveryIdList() {
        return deliveryIdList;
    }
}

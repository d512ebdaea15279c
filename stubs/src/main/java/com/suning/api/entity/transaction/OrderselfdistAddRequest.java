/* Stand-in for the Suning open SDK (not served by Maven Central): only the members this project calls. */
package com.suning.api.entity.transaction;

import java.util.List;

import com.suning.api.SuningRequest;

public class OrderselfdistAddRequest implements SuningRequest<OrderselfdistAddResponse> {

    private String orderCode;
    private String deliveryPerName;
    private String deliveryPerPhone;
    private OrderLineNumbers orderLineNumbers;
    private ProductCodes productCodes;

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public void setDeliveryPerName(String deliveryPerName) {
        this.deliveryPerName = deliveryPerName;
    }

    public void setDeliveryPerPhone(String deliveryPerPhone) {
        this.deliveryPerPhone = deliveryPerPhone;
    }

    public void setOrderLineNumbers(OrderLineNumbers orderLineNumbers) {
        this.orderLineNumbers = orderLineNumbers;
    }

    public void setProductCodes(ProductCodes productCodes) {
        this.productCodes = productCodes;
    }

    public String getAppMethod() {
        return "suning.custom.orderselfdist.add";
    }

    public String getBizName() {
        return "orderSelfDist";
    }

    public Class<OrderselfdistAddResponse> getResponseClass() {
        return OrderselfdistAddResponse.class;
    }

    public static class OrderLineNumbers {

        private List<String> orderLineNumber;

        public void setOrderLineNumber(List<String> orderLineNumber) {
            this.orderLineNumber = orderLineNumber;
        }
    }

    public static class ProductCodes {

        private List<String> productCode;

        public void setProductCode(List<String> productCode) {
            this.productCode = productCode;
        }
    }
}

/* Stand-in for the Suning open SDK (not served by Maven Central): only the members this project calls. */
package com.suning.api.entity.transaction;

import java.util.List;

import com.suning.api.SuningRequest;

public class OrderdeliveryAddRequest implements SuningRequest<OrderdeliveryAddResponse> {

    private String orderCode;
    private String expressNo;
    private String expressCompanyCode;
    private OrderLineNumbers orderLineNumbers;
    private SendDetail sendDetail;

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public void setExpressNo(String expressNo) {
        this.expressNo = expressNo;
    }

    public void setExpressCompanyCode(String expressCompanyCode) {
        this.expressCompanyCode = expressCompanyCode;
    }

    public void setOrderLineNumbers(OrderLineNumbers orderLineNumbers) {
        this.orderLineNumbers = orderLineNumbers;
    }

    public void setSendDetail(SendDetail sendDetail) {
        this.sendDetail = sendDetail;
    }

    public String getAppMethod() {
        return "suning.custom.orderdelivery.add";
    }

    public String getBizName() {
        return "orderDelivery";
    }

    public Class<OrderdeliveryAddResponse> getResponseClass() {
        return OrderdeliveryAddResponse.class;
    }

    public static class OrderLineNumbers {

        private List<String> orderLineNumber;

        public void setOrderLineNumber(List<String> orderLineNumber) {
            this.orderLineNumber = orderLineNumber;
        }
    }

    public static class SendDetail {

        private List<String> productCode;

        public void setProductCode(List<String> productCode) {
            this.productCode = productCode;
        }
    }
}

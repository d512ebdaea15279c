/* Stand-in for the maker's is1pay API library (not served by any registry): only the members this project calls. */
package net.taltevan.is1pay.api.bean;

import java.math.BigDecimal;

public class PayResponsePacket {
    private String orderId;
    private BigDecimal orderPrice;
    private String state;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public BigDecimal getOrderPrice() {
        return orderPrice;
    }

    public void setOrderPrice(BigDecimal orderPrice) {
        this.orderPrice = orderPrice;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}

package net.taltevan.isone.modules.deliveryticket.bean;

/**
 * A product sku, with its quantity, that a delivery ticket type can be exchanged for.
 */
public class BindProductBean {
    String productId;
    String skuId;
    String quantity;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }
}

package net.taltevan.isone.modules.product.bean;

/**
 * The sales of one sku in one order, under one buy condition.
 */
public class SkuSales {
    String merId;
    String productId;
    String skuId;
    String buyCondition;
    long saleAmount;

    public String getMerId() {
        return merId;
    }

    public void setMerId(String merId) {
        this.merId = merId;
    }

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

    public String getBuyCondition() {
        return buyCondition;
    }

    public void setBuyCondition(String buyCondition) {
        this.buyCondition = buyCondition;
    }

    public long getSaleAmount() {
        return saleAmount;
    }

    public void setSaleAmount(long saleAmount) {
        this.saleAmount = saleAmount;
    }
}

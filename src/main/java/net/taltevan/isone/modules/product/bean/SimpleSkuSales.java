/*
 * Mutable pair of a SKU id and a long sales figure, usable as a bean through its no-argument
 * constructor, getters and setters.
 */
package net.taltevan.isone.modules.product.bean;

public class SimpleSkuSales {

    private String skuId;
    private long saleAmount;

    public SimpleSkuSales() {
    }

    /**
     * saleCount fills the saleAmount field.
     */
    public SimpleSkuSales(String skuId, long saleCount) {
        this.skuId = skuId;
        this.saleAmount = saleCount;
    }

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public long getSaleAmount() {
        return saleAmount;
    }

    public void setSaleAmount(long saleAmount) {
        this.saleAmount = saleAmount;
    }
}

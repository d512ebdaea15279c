/*
 * Tallies the quantities of one order line, keyed by sku, vouchers number and unit price, so that
 * lines sharing a key can be summed into one object with mergerAmountsObj. The five counters start
 * at zero and change only through setters or a merge. The key fields are set only by the
 * constructor.
 */
package net.taltevan.isone.modules.order.bean;

/**
 * 订单商品数量
 */
public class OrderItemAmounts {
    private String skuId;
    private String productId;
    private String vouchersNumb;
    private long unitPrice;
    private long amount;
    private long signedAmount;
    private long rejectedAmount;
    private long shippingAmount;
    private long notCancelAmount;


    /**
     * Arguments come in the order product, sku, vouchers, price, the same order the static getId
     * takes.
     */
    public OrderItemAmounts(String productIdTemp, String skuIdTemp, String vouchersNumbTemp, long unitPriceTemp) {
        productId = productIdTemp;
        skuId = skuIdTemp;
        unitPrice = unitPriceTemp;
        vouchersNumb = vouchersNumbTemp;
    }

    public String getId() {
        return getId(productId, skuId, vouchersNumb, unitPrice);
    }

    /**
     * productId is accepted but not used in the key. For example, sku "S1", null vouchers and
     * price 1500 give "S1_null_1500", since StringBuilder writes a null String as the text null.
     */
    public static String getId(String productId, String skuId, String vouchersNumb, long unitPrice) {
        StringBuilder sb = new StringBuilder();
        sb.append(skuId);
        sb.append("_");
        sb.append(vouchersNumb);
        sb.append("_");
        sb.append(unitPrice);
        return sb.toString();
    }

    @Override
    public String toString() {
        return getId();
    }

    /**
     * Compares only the key strings, so tallies with different counts are equal; obj must not be
     * null.
     */
    public boolean equals(OrderItemAmounts obj) {

        if (obj.getId().equals(this.getId())) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    public void mergerAmountsObj(OrderItemAmounts orderItemAmounts) throws Exception {

        boolean equals = this.equals(orderItemAmounts);
        if (!equals) {
            throw new Exception("不同的商品（商品ID+物料ID+销售单价）不能合并数据信息。");
        }

        // Adds each of the five counters, e.g. amount 2 merged with 3 becomes 5. The argument is
        // left unchanged, and long sums wrap silently on overflow.
        this.setAmount(this.amount + orderItemAmounts.getAmount());
        this.setSignedAmount(this.signedAmount + orderItemAmounts.getSignedAmount());
        this.setShippingAmount(this.shippingAmount + orderItemAmounts.getShippingAmount());
        this.setRejectedAmount(this.rejectedAmount + orderItemAmounts.getRejectedAmount());
        this.setNotCancelAmount(this.notCancelAmount + orderItemAmounts.getNotCancelAmount());
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public long getSignedAmount() {
        return signedAmount;
    }

    public void setSignedAmount(long signedAmount) {
        this.signedAmount = signedAmount;
    }

    public long getRejectedAmount() {
        return rejectedAmount;
    }

    public void setRejectedAmount(long rejectedAmount) {
        this.rejectedAmount = rejectedAmount;
    }

    public long getShippingAmount() {
        return shippingAmount;
    }

    public void setShippingAmount(long shippingAmount) {
        this.shippingAmount = shippingAmount;
    }

    public long getNotCancelAmount() {
        return notCancelAmount;
    }

    public void setNotCancelAmount(long notCancelAmount) {
        this.notCancelAmount = notCancelAmount;
    }

    public String getSkuId() {
        return skuId;
    }

    public String getProductId() {
        return productId;
    }

    public long getUnitPrice() {
        return unitPrice;
    }
}

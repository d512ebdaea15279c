/*
 * Fifty-two names for the amounts in an order's price summary: product and delivery totals,
 * discounts, per-method payments, refunds, gifts and order-wide totals.
 */
package net.taltevan.isone.modules.order.bean;

/**
 * 订单价格信息里统计费用用到的key的值
 */
public enum OrderPriceKey {
    totalProductPrice,
    totalDeliveryPrice,
    deliveryRation,
    productPreferPrice,
    categoryPreferPrice,
    orderPreferPrice,
    deliveryProductPreferPrice,
    deliveryCategoryPreferPrice,
    categorySufRebatePreferPrice,
    /**
     * The payment entries run from cardPayPrice to storedCardPayPrice, plus barcodePayPrice;
     * integral pay and integral buy each have an RMB twin.
     */
    cardPayPrice,
    myWalletPayPrice,
    ticketPayPrice,
    vouchersPayPrice,
    integralPayPrice,
    integralPayRMBPrice,
    integralBuyPrice,
    integralBuyRMBPrice,
    rechargeCardPayPrice,
    storedCardPayPrice,
    /**
     * Refund entries exist only for card, myWallet, ticket, integral and storedCard.
     */
    cardRefundPrice,
    myWalletRefundPrice,
    ticketRefundPrice,
    integralRefundPrice,
    storedCardRefundPrice,
    cardGivePrice,
    ticketGivePrice,
    integralGivePrice,
    barcodePayPrice,
    /**
     * Order-level totals; the delivery factorage, real-price and balance totals sit here rather
     * than beside totalDeliveryPrice.
     */
    totalOrderPrice,
    totalOrderRealPrice,
    totalOrderPayPrice,
    totalOrderRefundPrice,
    totalOrderNeedPayPrice,
    totalOrderSavedPrice,
    totalOrderPreferPrice,
    totalOrderFactorage,
    totalOrderBalance,
    totalDeliveryFactorage,
    totalDeliveryRealPrice,
    totalDeliveryBalance,
    totalOrderReturnProductPrice,
    totalOrderReturnRealPrice,
    totalOrderVirtualPrice,
    totalOrderNotVirtualPrice,
    totalOrderSupplyPrice,
    totalOrderSupplementaryPrice,
    totalOrderPayoffPrice,
    totalOrderTechnicalServiceFee,
    totalBrokeragePrice,
    totalDepositPrice,
    totalBalancePrice,
    totalTaxPrice
}

package net.taltevan.isone.modules.order.bean;

/**
 * 订单金额里统计费用用到的key的值
 */
public enum OrderPayPriceKey {
    // 原始金额
    moneyAmount,
    // 应支付金额
    payMoneyAmount,
    // 实际需要支付的支付金额
    needPayMoneyAmount,
    // 退款金额
    refundMoneyAmount,
    // 手续费比率
    expenseRation,
    // 最小支付手续费
    lowerLimit,
    // 手续费金额
    factorageAmount,
    // 代收金额(运费根据比率金额),
    factorageDeliveryAmount,
    // 后台可以调整费用
    balanceAmount,
    // 配送金额手续费费用比率
    deliveryRation,
    // 配送金额手续费
    deliveryAmount,
    //商品手续费费用的比例
    paymentRation,
    //商品金额(含以内包装)支付手续费
    productAmount,
    //供货价统计金额
    supplyAmount

}

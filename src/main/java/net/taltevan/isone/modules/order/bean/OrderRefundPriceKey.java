package net.taltevan.isone.modules.order.bean;

/**
 * 订单退款金额里统计费用用到的key的值
 */
public enum OrderRefundPriceKey {
    // 实际退款金额
    money,
    // 总手续费
    totalExpensePrice,
    // 实际支付的退款(全部转换到一张银行卡)
    factRefundPrice,
    // 转到余额的部分
    totalMoveRefundPrice,
    // 配送费
    deliveryPrice,
    // 其它优惠价
    otherDiscountPrice

}

package net.taltevan.isone.modules.order.bean;

/**
 * Flag names used for order signatures. The comments below give their values as 0 or 1.
 */
public enum OrderSignType {
    // 预扣逻辑是否需要回滚标志位 0不需要, 1需要
    holdOn,
    // 预扣是否需要的标志位
    holdOffNeed,
    // 签名- 给用户积分的标志, 0-还未给积分(默认), 1-已经给积分
    giveIntegral,
    // 签名- 给用户代金券的标志, 0-还未给代金券(默认), 1-已经给代金券
    giveTicket,
    // 给推荐相关人返佣金的标志, 0-还未给佣金(默认), 1-已经给佣金
    giveCpsCommissionRate,
    // 标记订单支付基本信息已入库
    recordPaidInfo
}

package net.taltevan.isone.modules.businessrule;

/**
 * Constants take no arguments, and the quoted labels exist only in comments, so name() is the only
 * text a constant carries. productRebate and orderReBate share a label but are separate constants.
 */
public enum BusinessRuleType {
    /**
     * "注册赠送积分"",
     */
    registerIntegral(),
    /**
     * "推荐赠送积分"",
     */
    recommendIntegral(),
    /**
     * "购物赠送积分"",
     */
    orderIntegral(),
    /**
     * "注册赠送卡"",
     */
    registerCard(),
    /**
     * "特定商品赠卡"",
     * productCard
     *
     */
    productGiftCard(),
    /**
     * "特定栏目商品赠卡"",
     * categoryCard
     *
     */
    categoryGiftCard(),
    /**
     * "特定商品使用卡"",
     */
    productUseCard(),
    /**
     * "特定栏目商品使用卡"",
     */
    categoryUseCard(),
    /**
     * "订单赠送礼品", giftDVD
     */
    productDelivery(),
    /**
     * "栏目订单赠送礼品", categoryGiftDvd
     */
    categoryDelivery(),
    /**
     * "订单满额返现"",
     */
    productRebate(),
    /**
     * "栏目订单满额返现"",
     */
    categoryRebate(),
    /**
     * "订单满额返现"",
     */
    orderReBate(),
    /**
     * "商品订单满额赠品"",
     */
    productPresent(),
    /**
     * "栏目订单满额赠品",
     */
    categoryPresent(),
    /**
     * "订单满额赠品",
     */
    orderPresent(),

    /**
     * This constant has no label comment.
     */
    categroySufficientRebate();
}

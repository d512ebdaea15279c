package net.taltevan.isone.modules.merchant.bean;

/**
 * merchantType 的枚举类型,商户类型
 */
public enum MerchantType {

    //通用商户
	common,
    /**
     * 用户店铺
     */
    user,
    /**
     * 平台自营商店
     */
    platform
}

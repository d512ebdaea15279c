package net.taltevan.isone.modules.payment.tradequerytask.utils;

/**
 * 支付id
 *
 */
public enum RelationIdPrefix {

	/**
	 * Declaration order fixes ordinals. Adding constants at the end keeps existing ordinals
	 * unchanged.
	 */
	relTenPayV2, // 微信H5支付
	relAcpPay,   // 银联支付
	relStoredCardHR_r2o, // 储蓄卡快捷支付
	relWXJsPay,  // 微信公众号支付
	relBankcommPay, // U付(交行)
	relBaifubaoPay, // 百付宝支付
	relYijifuCommonPay, // 易极付易付通 -借记卡版
	relYijifuFastPay, // 易极付快捷卡版
	relYijifuQRPay // 易极付二维码支付
	
}

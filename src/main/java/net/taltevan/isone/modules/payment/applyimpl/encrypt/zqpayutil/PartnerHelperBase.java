package net.taltevan.isone.modules.payment.applyimpl.encrypt.zqpayutil;

/**
 * 合作商户接口的参数过滤和签名，规则同tenpay.PartnerHelperBase
 */
public class PartnerHelperBase extends net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpay.PartnerHelperBase {
}

package net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.util;

/**
 * 微信支付MD5签名，同tenpayv2util.util.MD5Util
 */
public class MD5Util extends net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.util.MD5Util {
}

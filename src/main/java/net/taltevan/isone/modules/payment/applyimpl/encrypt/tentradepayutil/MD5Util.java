package net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil;

/**
 * 财付通MD5签名，同tenpayv2util.util.MD5Util
 */
public class MD5Util extends net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.util.MD5Util {
}

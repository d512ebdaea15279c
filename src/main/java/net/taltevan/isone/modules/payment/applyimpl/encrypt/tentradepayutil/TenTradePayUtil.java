package net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil;

/**
 * 财付通工具，同tenpayv2util.util.TenpayUtil
 */
public class TenTradePayUtil extends net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.util.TenpayUtil {
}

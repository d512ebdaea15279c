package net.taltevan.isone.modules.payment.applyimpl.encrypt.wxnativepayutil;

import java.util.Map;

import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.util.WXUtil;

/**
 * 微信支付通知的签名
 */
public class WxNativePayReturnHelper {

    /**
     * 按通知参数重算签名（sign除外），供与通知中的sign比较
     */
    public static String checkSign(Map<String, String> params, String key, String character) {
        return WXUtil.createSign(params, key, (character == null || character.length() == 0) ? "UTF-8" : character);
    }
}

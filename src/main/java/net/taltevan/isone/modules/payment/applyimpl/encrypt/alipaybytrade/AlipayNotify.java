/*
 * Checks an Alipay notice in two steps: the MD5 signature must match, and the gateway must answer
 * "true" for its notify_id. The key, partner and address are static, so they must be set before
 * verify runs and are shared by every caller.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaybytrade;

import java.util.Map;

import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Alipay_fuction;

/**
 * 支付宝通知的验证：签名一致，且notify_id经支付宝网关确认为真
 */
public class AlipayNotify {

    private static String key = "";
    private static String partner = "";
    private static String verify_url = "";
    private static String input_charset = "UTF-8";

    public static void setKey(String key) {
        AlipayNotify.key = key;
    }

    public static void setPartner(String partner) {
        AlipayNotify.partner = partner;
    }

    public static void setVerify_url(String verify_url) {
        AlipayNotify.verify_url = verify_url;
    }

    public static boolean verify(Map<String, String> params) {
        String sign = params.get("sign");
        // Without a sign in the notice, or with no key set, verify fails before any network call.
        if (sign == null || key == null || key.length() == 0) {
            return false;
        }
        // The notice's own _input_charset wins; UTF-8 is used only when the notice has none.
        String charset = params.get("_input_charset");
        String mysign = Alipay_fuction.sign(params, key, charset == null ? input_charset : charset);
        if (!sign.equals(mysign)) {
            return false;
        }
        String notifyId = params.get("notify_id");
        if (notifyId == null || notifyId.length() == 0) {
            return false;
        }
        // The remote check runs only after the signature matches. If checkurl fails it returns "",
        // and an empty reply gives null, so both count as false.
        String responseTxt = Alipay_fuction.checkurl(verify_url + "service=notify_verify&partner=" + partner + "&notify_id=" + notifyId);
        return "true".equals(responseTxt);
    }
}

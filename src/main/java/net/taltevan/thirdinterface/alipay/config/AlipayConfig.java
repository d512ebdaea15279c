/*
 * Holds the Alipay partner, signing key, charset and signature type as mutable static fields that
 * AlipaySubmit reads on every call, so a value set for one request stays for every later request
 * in the process.
 */
package net.taltevan.thirdinterface.alipay.config;

/**
 * 支付宝接口的当前设置：合作者身份ID、安全检验码、字符编码和签名方式。
 * 为静态设置，调用方在每次请求前设置。
 */
public class AlipayConfig {

    public static String partner = "";

    public static String key = "";

    public static String input_charset = "utf-8";

    public static String sign_type = "MD5";

    public static void setPartner(String partner) {
        AlipayConfig.partner = partner;
    }

    public static void setKey(String key) {
        AlipayConfig.key = key;
    }

    public static void setInput_charset(String input_charset) {
        AlipayConfig.input_charset = input_charset;
    }

    public static void setSign_type(String sign_type) {
        AlipayConfig.sign_type = sign_type;
    }
}

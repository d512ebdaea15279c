/*
 * Static helpers for WeChat payment: random nonce strings, timestamps in whole seconds, and an MD5
 * sign that createSign builds and validate recomputes.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.util;

import java.security.SecureRandom;
import java.util.Map;

import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.RequestHandler;

/**
 * 微信支付工具：随机串、时间戳和应答签名验证
 */
public class WXUtil {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 32位随机串
     */
    public static String getNonceStr() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            // Each of the 32 characters is drawn with SecureRandom from the 62 letters and digits
            // above.
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * 当前时间的秒数
     */
    public static String getTimeStamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * 签名：非空参数（sign除外）按名排序拼成k=v&，接上key=密钥，按charset做MD5并转大写
     */
    public static String createSign(Map params, String key, String charset) {
        // The sign source comes from the tenpayv2util RequestHandler, and the MD5 hex is
        // uppercased.
        return MD5Util.MD5Encode(RequestHandler.buildSignSource(params, key), charset).toUpperCase();
    }

    /**
     * 应答中的sign与重算的签名一致时为true；没有sign时为false
     */
    public static boolean validate(Map params, String key, String charset) {
        Object sign = params.get("sign");
        // A missing or empty sign is refused before any hashing; otherwise the comparison ignores
        // case.
        if (sign == null || "".equals(String.valueOf(sign))) {
            return false;
        }
        return createSign(params, key, charset).equalsIgnoreCase(String.valueOf(sign));
    }
}

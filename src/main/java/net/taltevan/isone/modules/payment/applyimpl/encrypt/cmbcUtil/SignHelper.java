/*
 * Computes and checks an MD5 signature over a map. sign builds the sorted k=v string and hands
 * hashing to Md5Encrypt, and checkSign recomputes that value and compares it.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.cmbcUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Md5Encrypt;

/**
 * 民生银行支付签名：去掉空值和sign、sign_type、md5_sign后按名排序拼成k=v&k=v，
 * 接上key，按参数input_charset（缺省UTF-8）做MD5
 */
public class SignHelper {

    public static String sign(Map params, String key) {
        List<String> keys = new ArrayList<String>();
        for (Object k : params.keySet()) {
            String name = String.valueOf(k);
            Object value = params.get(k);
            // Values are tested by their String.valueOf text, so empty values are dropped.
            if (value == null || String.valueOf(value).length() == 0 || "sign".equals(name)
                    || "sign_type".equals(name) || "md5_sign".equals(name)) {
                continue;
            }
            keys.add(name);
        }
        // Sorting is by char code, so "B" sorts before "a".
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String name : keys) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(name).append("=").append(String.valueOf(params.get(name)));
        }
        Object charset = params.get("input_charset");
        // The key is appended with no separator: "a=1&b=2" with key "k" hashes "a=1&b=2k". A
        // non-empty input_charset is itself one of the signed pairs.
        return Md5Encrypt.md5(sb.toString() + key, charset == null || "".equals(charset) ? "UTF-8" : String.valueOf(charset));
    }

    /**
     * sign与按参数重算的签名一致时为true；sign为空时为false
     */
    public static boolean checkSign(Map params, String key, String sign) {
        // A null or empty sign is rejected without computing anything.
        if (sign == null || sign.length() == 0) {
            return false;
        }
        // The comparison ignores case, so the received signature may use either letter case.
        return sign.equalsIgnoreCase(sign(params, key));
    }
}

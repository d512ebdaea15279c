/*
 * Checks signed parameter maps. paraFilter drops empty values and the sign entry, and
 * buildPayParams joins what remains in key order. checkParam then hashes that string with the key
 * through MD5.sign and compares the result with the received sign. buildPayParams appends to a
 * StringBuilder that the caller supplies, rather than returning a new string.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.swiftpassutil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 威富通参数过滤、拼接和验签
 */
public class SignUtils {

    /**
     * 去掉空值和sign
     */
    public static Map<String, String> paraFilter(Map<String, String> sArray) {
        Map<String, String> result = new HashMap<String, String>();
        if (sArray == null) {
            return result;
        }
        for (Map.Entry<String, String> e : sArray.entrySet()) {
            // The sign key is matched ignoring case, so SIGN or Sign is dropped too, while
            // checkParam reads only the lower-case sign entry.
            if (e.getValue() == null || e.getValue().length() == 0 || "sign".equalsIgnoreCase(e.getKey())) {
                continue;
            }
            result.put(e.getKey(), e.getValue());
        }
        return result;
    }

    /**
     * 参数按名排序拼成k=v&k=v写入sb；encoding为true时值做UTF-8的URL编码
     */
    public static void buildPayParams(StringBuilder sb, Map<String, String> payParams, boolean encoding) {
        List<String> keys = new ArrayList<String>(payParams.keySet());
        // String natural order is case-sensitive, so upper-case names sort before lower-case ones;
        // for example, Zeta comes before alpha.
        Collections.sort(keys);
        for (String key : keys) {
            sb.append(key).append("=");
            String value = payParams.get(key);
            if (encoding) {
                try {
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
            sb.append(value).append("&");
        }
        // Each pair ends with '&', so cutting one character removes the trailing separator; for
        // {b=2, a=1} the buffer ends as a=1&b=2.
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
    }

    /**
     * 按签名规则重算签名，与参数sign比较（不区分大小写）；没有sign时为false
     */
    public static boolean checkParam(Map<String, String> params, String key) {
        String sign = params.get("sign");
        if (sign == null || sign.length() == 0) {
            return false;
        }
        StringBuilder buf = new StringBuilder();
        buildPayParams(buf, paraFilter(params), false);
        // MD5.sign appends its key argument with no separator, so with key K the hashed text is
        // a=1&b=2&key=K; the upper-case result is compared ignoring case.
        String mySign = MD5.sign(buf.toString(), "&key=" + key, "utf-8");
        return mySign.equalsIgnoreCase(sign);
    }
}

package net.taltevan.isone.modules.payment.applyimpl.encrypt.yijifuutil;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Md5Encrypt;

/**
 * 易极付签名：去掉空值和sign后按名排序拼成k=v&k=v，直接接上密钥，做MD5（小写十六进制）
 */
public class YiJiFuUtil {

    public static Map<String, String> paraFilter(Map<String, ?> params) {
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, ?> e : params.entrySet()) {
            Object value = e.getValue();
            if (value == null || String.valueOf(value).length() == 0 || "sign".equals(e.getKey())) {
                continue;
            }
            result.put(e.getKey(), String.valueOf(value));
        }
        return result;
    }

    /**
     * 待签名串：k=v&k=v（按名排序）+ key
     */
    public static String buildPayParams(Map<String, ?> params, String key) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> e : new TreeMap<String, Object>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(e.getKey()).append("=").append(e.getValue() == null ? "" : String.valueOf(e.getValue()));
        }
        return sb.append(key).toString();
    }

    public static String md5Sign(String content, String charset) {
        return Md5Encrypt.md5(content, (charset == null || charset.length() == 0) ? "UTF-8" : charset);
    }

    /**
     * 参数中的sign与重算的签名一致时为true；没有sign时为false
     */
    public static boolean checkParam(Map<String, ?> params, String key, String charset) {
        Object sign = params.get("sign");
        if (sign == null || String.valueOf(sign).length() == 0) {
            return false;
        }
        String mySign = md5Sign(buildPayParams(paraFilter(params), key), charset);
        return mySign.equalsIgnoreCase(String.valueOf(sign));
    }
}

/*
 * Prepares partner-interface requests. paramFilter removes empty values and the sign fields,
 * buildPartnersign hashes the sorted pairs followed by the key, and createLinkStringUrlencode
 * builds a URL-encoded query string from the sorted pairs. buildPartnersign does no filtering of
 * its own, so it signs exactly the map it receives.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpay;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Md5Encrypt;

/**
 * 合作商户接口的参数过滤、签名和URL拼接
 */
public class PartnerHelperBase {

    /**
     * 去掉空值和sign、sign_type
     */
    public static Map<String, String> paramFilter(Map<String, String> params) {
        Map<String, String> result = new HashMap<String, String>();
        if (params == null) {
            return result;
        }
        for (Map.Entry<String, String> e : params.entrySet()) {
            String value = e.getValue();
            // Both sign and sign_type are matched ignoring case, so any capitalisation of those
            // names is removed.
            if (value == null || value.length() == 0 || "sign".equalsIgnoreCase(e.getKey()) || "sign_type".equalsIgnoreCase(e.getKey())) {
                continue;
            }
            result.put(e.getKey(), value);
        }
        return result;
    }

    /**
     * 参数按名排序拼成k=v&k=v，接上key后按charset做MD5，返回小写十六进制串
     */
    public static String buildPartnersign(Map params, String key, String charset) {
        StringBuilder sb = new StringBuilder();
        // Copying into a TreeMap sorts by the keys' natural order; keys must be non-null and
        // mutually comparable, or the copy throws.
        for (Object o : new TreeMap(params).entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(e.getKey()).append("=").append(e.getValue());
        }
        // The key is appended with no separator: {b=2, a=1} with key K hashes the text a=1&b=2K.
        return Md5Encrypt.md5(sb.toString() + key, charset);
    }

    /**
     * 参数按名排序，值按charset做URL编码，每项后接"&"
     */
    public static String createLinkStringUrlencode(Map params, String charset) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Object o : new TreeMap(params).entrySet()) {
            Map.Entry e = (Map.Entry) o;
            // String.valueOf turns a null value into the text null before encoding, and every
            // pair, including the last, is followed by '&'.
            sb.append(e.getKey()).append("=").append(URLEncoder.encode(String.valueOf(e.getValue()), charset)).append("&");
        }
        return sb.toString();
    }
}

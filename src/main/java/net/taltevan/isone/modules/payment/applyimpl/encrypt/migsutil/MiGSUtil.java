/*
 * Prepares card-gateway request data. hashAllFields builds an MD5 secure hash from a map, and
 * appendQueryFields writes the same kind of map as a URL-encoded query. Both skip null and empty
 * values, so when the same map is used, the hashed fields and the sent fields are the same set.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.migsutil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MiGS（MasterCard Virtual Payment Client）安全散列与请求串
 */
public class MiGSUtil {

    /**
     * 安全散列：密钥后依次接上按字段名排序的各非空字段值，做MD5，返回大写十六进制串
     */
    public static String hashAllFields(Map fields, String secureSecret) {
        // The secret comes first, and names are not included; only values are concatenated.
        StringBuilder buf = new StringBuilder(secureSecret);
        // TreeMap sorts by the keys' natural order, so the keys must be mutually comparable, such
        // as all Strings.
        for (Object o : new TreeMap(fields).entrySet()) {
            Object value = ((Map.Entry) o).getValue();
            // Secret "S" with fields {b="2", a="1"} hashes "S12".
            if (value != null && String.valueOf(value).length() > 0) {
                buf.append(String.valueOf(value));
            }
        }
        try {
            // ISO-8859-1 gives one byte per char; chars outside it are replaced by '?'.
            return DigestUtils.md5Hex(buf.toString().getBytes("ISO-8859-1")).toUpperCase();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 把非空字段按URL编码追加为k=v&k=v
     */
    public static void appendQueryFields(StringBuffer buf, Map fields) {
        boolean first = true;
        // Pairs follow the map's own iteration order, unlike hashAllFields, which sorts.
        for (Object o : fields.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            Object value = e.getValue();
            if (value == null || String.valueOf(value).length() == 0) {
                continue;
            }
            // first stays true until a pair is written, so skipped leading entries add no stray
            // '&' and nothing is put before the first pair.
            if (!first) {
                buf.append('&');
            }
            first = false;
            try {
                // Names and values are URL-encoded as UTF-8, so a space becomes '+'.
                buf.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}

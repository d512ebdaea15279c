/*
 * Builds signed request data for a payment gateway. make_sign filters and sorts k=v strings,
 * appends the key and digests them, and create_baifubao_pay_order_url appends that signature after
 * the already-joined query. The signed set and the URL set are separate arrays, so a caller can
 * sign fields it does not send, or send fields it does not sign.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.baifubaoutil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 百度钱包签名：k=v对按字母顺序排序后以"&"连接，接上"&key=密钥"，
 * 按数组中的sign_method做摘要（1为MD5，2为SHA-1），结果为大写十六进制串
 */
public class BfbSdkComm {

    /**
     * Same as make_sign(array, key, false): every non-null pair is signed, including any sign=
     * pair.
     */
    public static String make_sign(String[] array, String key) {
        return make_sign(array, key, false);
    }

    /**
     * isReply为true时数组是应答中的参数，其中的sign不参与签名
     */
    public static String make_sign(String[] array, String key, boolean isReply) {
        List<String> pairs = new ArrayList<String>();
        // MD5 is used when no sign_method pair is present, and also for any value other than "2".
        String signMethod = "1";
        for (String pair : array) {
            if (pair == null) {
                continue;
            }
            // On replies the received sign= pair is dropped, so the digest is recomputed over the
            // other fields only.
            if (isReply && pair.startsWith("sign=")) {
                continue;
            }
            // The sign_method pair itself stays in the signed text; if it appears twice, the last
            // one decides the digest.
            if (pair.startsWith("sign_method=")) {
                signMethod = pair.substring("sign_method=".length());
            }
            pairs.add(pair);
        }
        // Whole "k=v" strings are compared by char code, so {"b=2","a=1"} becomes "a=1","b=2".
        Collections.sort(pairs);
        // With key "k" that gives "a=1&b=2&key=k"; an empty array gives "&key=k".
        String signSource = StringUtils.join(pairs, "&") + "&key=" + key;
        try {
            // Bytes are taken as GBK, so non-ASCII values must be the same text the peer signs in
            // GBK, or the digests differ.
            byte[] bytes = signSource.getBytes("GBK");
            String sign = "2".equals(signMethod) ? DigestUtils.sha1Hex(bytes) : DigestUtils.md5Hex(bytes);
            return sign.toUpperCase();
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 请求地址：url?urlArray中各k=v以"&"连接&sign=按signArray计算的签名
     */
    public static String create_baifubao_pay_order_url(String[] signArray, String[] urlArray, String url, String key) {
        String sign = make_sign(signArray, key);
        // Uses "&" instead of "?" when url already has a query; urlArray values are joined as
        // given, with no URL encoding here.
        return url + (url.indexOf("?") == -1 ? "?" : "&") + StringUtils.join(urlArray, "&") + "&sign=" + sign;
    }
}

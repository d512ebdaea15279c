/*
 * Signs UPMP trade and query requests, posts them as a form, and reads the k=v&k=v reply into the
 * caller's resp map. It returns whether the reply's signature checks out. trade and query read the
 * static UpmpConfig fields (URL, key, charset) at call time, so those must be set before each
 * request. joinSorted builds the signing string that sign uses, both for the outgoing request in
 * send and again for the reply in verifySignature.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.upmputil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Md5Encrypt;

import org.apache.commons.io.IOUtils;

/**
 * 银联手机支付（UPMP）的交易与查询：请求签名后以表单POST，应答为k=v&k=v，验签后放入resp。
 * 签名：非空字段（signature、signMethod除外）按名排序拼成k=v&...，接上"&"+md5(密钥)，做MD5
 */
public class UpmpService {

    public static final String SIGNATURE = "signature";
    public static final String SIGN_METHOD = "signMethod";

    /**
     * 交易（如推送订单取得流水号tn），应答签名正确时返回true
     */
    public static boolean trade(Map<String, String> req, Map<String, String> resp) {
        return send(UpmpConfig.TRADE_URL, req, resp);
    }

    /**
     * 交易查询，应答签名正确时返回true
     */
    public static boolean query(Map<String, String> req, Map<String, String> resp) {
        return send(UpmpConfig.QUERY_URL, req, resp);
    }

    /**
     * 保留域：{k=v&k=v}
     */
    public static String buildReserved(Map<String, String> req) {
        // Unlike the signing string, this keeps empty values and the signature fields, and writes
        // a null value as empty; e.g. {b=2, a=null} gives "{a=&b=2}".
        return "{" + joinSorted(req, false) + "}";
    }

    public static String sign(Map<String, String> params) {
        // Example: {b=2, a=1, c="", signature=x} joins to "a=1&b=2", then "&" and the MD5 of the
        // key are appended, and that whole string is hashed again.
        String content = joinSorted(params, true) + "&" + Md5Encrypt.md5(UpmpConfig.SECURITY_KEY, UpmpConfig.CHARSET);
        return Md5Encrypt.md5(content, UpmpConfig.CHARSET);
    }

    /**
     * 应答中的signature与重算的签名一致时为true
     */
    public static boolean verifySignature(Map<String, String> resp) {
        String signature = resp.get(SIGNATURE);
        // The recomputed sign skips the reply's own signature and signMethod fields, so they need
        // not be removed first; case is ignored in the comparison.
        return signature != null && signature.length() > 0 && signature.equalsIgnoreCase(sign(resp));
    }

    private static String joinSorted(Map<String, String> params, boolean forSign) {
        StringBuilder sb = new StringBuilder();
        // The TreeMap copy orders keys by name without changing the caller's map.
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            if (forSign && (e.getValue() == null || e.getValue().length() == 0
                    || SIGNATURE.equals(e.getKey()) || SIGN_METHOD.equals(e.getKey()))) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(e.getKey()).append("=").append(e.getValue() == null ? "" : e.getValue());
        }
        return sb.toString();
    }

    private static boolean send(String url, Map<String, String> req, Map<String, String> resp) {
        try {
            Map<String, String> params = new TreeMap<String, String>(req);
            // The signature is taken before these two fields are added, though joinSorted would
            // skip them either way.
            params.put(SIGNATURE, sign(req));
            params.put(SIGN_METHOD, UpmpConfig.SIGN_METHOD);
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (body.length() > 0) {
                    body.append("&");
                }
                body.append(e.getKey()).append("=")
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), UpmpConfig.CHARSET));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + UpmpConfig.CHARSET);
            try {
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body.toString().getBytes(UpmpConfig.CHARSET));
                } finally {
                    out.close();
                }
                // A non-200 status returns false before resp is touched.
                if (conn.getResponseCode() != 200) {
                    return false;
                }
                InputStream in = conn.getInputStream();
                String content;
                try {
                    content = IOUtils.toString(in, UpmpConfig.CHARSET).trim();
                } finally {
                    in.close();
                }
                // A pair with no '=' or with an empty name is skipped, and values are URL-decoded
                // before going into resp, so the signature is checked over the decoded values.
                for (String pair : content.split("&")) {
                    int idx = pair.indexOf('=');
                    if (idx > 0) {
                        resp.put(pair.substring(0, idx), URLDecoder.decode(pair.substring(idx + 1), UpmpConfig.CHARSET));
                    }
                }
                return verifySignature(resp);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            // Any I/O or decoding failure ends in false, and resp may keep the pairs already read.
            e.printStackTrace();
            return false;
        }
    }
}

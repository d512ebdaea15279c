/* Stand-in for the UnionPay ACP SDK (not served by Maven Central): only the members this project calls. */
package com.unionpay.acp.sdk;

import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * ACP 5.0 signing: the fields other than "signature", sorted by name and joined as k=v&amp;k=v, are
 * hashed (SHA-1, lower-case hex) and that hex text is signed SHA1withRSA; "certId" names the
 * certificate by serial number.
 */
public class SDKUtil {
    public static boolean sign(Map<String, String> data, String encoding) {
        try {
            data.put("certId", CertUtil.signCertId);
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(CertUtil.signKey);
            s.update(digest(data, encoding).getBytes(encoding));
            data.put("signature", Base64.getEncoder().encodeToString(s.sign()));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean validate(Map<String, String> data, String encoding) {
        try {
            X509Certificate cert = CertUtil.validateCerts.get(data.get("certId"));
            String signature = data.get("signature");
            if (cert == null || signature == null) return false;
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(cert);
            s.update(digest(data, encoding).getBytes(encoding));
            return s.verify(Base64.getMimeDecoder().decode(signature));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String digest(Map<String, String> data, String encoding) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(data).entrySet()) {
            if ("signature".equals(e.getKey())) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return DigestUtils.sha1Hex(sb.toString().getBytes(encoding));
    }

    /** Splits k=v&amp;k=v; a value in braces may hold '&amp;' and '='. */
    public static Map<String, String> convertResultStringToMap(String result) {
        Map<String, String> map = new HashMap<String, String>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= result.length(); i++) {
            char c = i < result.length() ? result.charAt(i) : '&';
            if (c == '{' || c == '[') depth++;
            else if (c == '}' || c == ']') depth--;
            else if (c == '&' && depth == 0) {
                String pair = result.substring(start, i);
                int eq = pair.indexOf('=');
                if (eq > 0) map.put(pair.substring(0, eq), pair.substring(eq + 1));
                start = i + 1;
            }
        }
        return map;
    }
}

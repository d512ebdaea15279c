/*
 * Builds and checks AsiaPay secure hashes. The fields are joined with "|", the secret is appended
 * last, and the whole string is hashed with SHA-1 over its UTF-8 bytes.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.asiapayutil;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * AsiaPay（PayDollar）安全散列：各字段以"|"连接，最后接密钥，做SHA-1
 */
public class AsiapaySecureUtil {

    /**
     * 支付请求的散列：merchantId|orderRef|currCode|amount|payType|secret
     */
    public static String generatePaymentSecureHash(String merchantId, String merchantReferenceNumber, String currencyCode,
                                                   String amount, String paymentType, String secureHashSecret) {
        // For example, merchant M, ref R, currency C, amount A, type T and secret S hash
        // "M|R|C|A|T|S". Field order must match the gateway's.
        return sha1(merchantId + "|" + merchantReferenceNumber + "|" + currencyCode + "|" + amount + "|" + paymentType
                + "|" + secureHashSecret);
    }

    /**
     * 验证数据回传：src|prc|successCode|ref|payRef|cur|amt|payerAuth|secret 的散列须等于secureHash中的一个；
     * 没有secureHash时为false
     */
    public static boolean verifyPaymentDatafeed(String src, String prc, String successCode, String merchantReferenceNumber,
                                                String paydollarReferenceNumber, String currencyCode, String amount,
                                                String payerAuthenticationStatus, String[] secureHashs, String secureHashSecret) {
        // Without a hash list or a secret there is nothing to check against, so the datafeed is
        // rejected.
        if (secureHashs == null || secureHashSecret == null) {
            return false;
        }
        String expected = sha1(src + "|" + prc + "|" + successCode + "|" + merchantReferenceNumber + "|"
                + paydollarReferenceNumber + "|" + currencyCode + "|" + amount + "|" + payerAuthenticationStatus + "|"
                + secureHashSecret);
        // Passes if any one supplied hash matches; each is trimmed and compared ignoring case.
        // Null entries are skipped.
        for (String secureHash : secureHashs) {
            if (secureHash != null && expected.equalsIgnoreCase(secureHash.trim())) {
                return true;
            }
        }
        return false;
    }

    private static String sha1(String text) {
        try {
            // UTF-8 is always supported, so the catch is not reached in practice.
            return DigestUtils.sha1Hex(text.getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}

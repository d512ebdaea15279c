/*
 * Signs text with SHA1withRSA using a Base64 PKCS8 RSA private key, for the Alipay mobile SDK.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaySDKUtil.sign;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * 支付宝RSA签名（SHA1WithRSA）
 */
public class RSA {

    /**
     * This is the standard JCA signature name given to Signature.getInstance.
     */
    public static final String SIGN_ALGORITHMS = "SHA1WithRSA";

    /**
     * 用Base64编码的PKCS8私钥对content签名，返回Base64编码的签名；签名失败返回null
     */
    public static String sign(String content, String privateKey, String input_charset) {
        try {
            // The private key string must be Base64 of PKCS8 DER. A bad key throws, is caught, and
            // the method returns null.
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKey));
            PrivateKey priKey = KeyFactory.getInstance("RSA").generatePrivate(priPKCS8);
            Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
            signature.initSign(priKey);
            // An unknown input_charset also throws here and ends in the null return.
            signature.update(content.getBytes(input_charset));
            return Base64.encodeBase64String(signature.sign());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}

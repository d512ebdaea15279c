/* Stand-in for the ChinaUMS pay API (not served by Maven Central): only the members this project calls. */
package com.chinaums.pay.api.impl;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.apache.commons.codec.binary.Hex;

/** SHA1withRSA over the UTF-8 text, keys given as hex modulus and exponent; signatures in hex. */
public class DefaultSecurityService {
    private String signKeyModHex;
    private String signKeyExpHex;
    private String verifyKeyModHex;
    private String verifyKeyExpHex;

    public String sign(String data) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                new RSAPrivateKeySpec(new BigInteger(signKeyModHex, 16), new BigInteger(signKeyExpHex, 16))));
        s.update(data.getBytes("UTF-8"));
        return Hex.encodeHexString(s.sign()).toUpperCase();
    }

    public boolean verify(String data, String signature) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(verifyKeyModHex, 16), new BigInteger(verifyKeyExpHex, 16))));
            s.update(data.getBytes("UTF-8"));
            return s.verify(Hex.decodeHex(signature.toCharArray()));
        } catch (Exception e) {
            return false;
        }
    }

    public void setSignKeyModHex(String signKeyModHex) {
        this.signKeyModHex = signKeyModHex;
    }

    public void setSignKeyExpHex(String signKeyExpHex) {
        this.signKeyExpHex = signKeyExpHex;
    }

    public void setVerifyKeyModHex(String verifyKeyModHex) {
        this.verifyKeyModHex = verifyKeyModHex;
    }

    public void setVerifyKeyExpHex(String verifyKeyExpHex) {
        this.verifyKeyExpHex = verifyKeyExpHex;
    }
}

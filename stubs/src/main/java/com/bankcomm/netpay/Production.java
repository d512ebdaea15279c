/* Stand-in for the Bankcomm netpay client (not served by Maven Central): only the members this project calls. */
package com.bankcomm.netpay;

import java.nio.file.Files;
import java.nio.file.Paths;

import com.infosec.n.NetSignServer;

/**
 * The production side of the Bankcomm client: PKCS#7 signing (GBK text) and checking against the
 * bank's root certificate. The bank's addresses and root certificate are settings (system
 * properties bankcomm.postURL, bankcomm.apiURL, bankcomm.onekeyURL, bankcomm.mobileURL,
 * bankcomm.rootCert); the addresses default to this machine.
 */
public class Production {
    public static String detachedSign(String srcMsg, byte[] pfx, String password) {
        NetSignServer nss = NetSignServer.getInstanceWithoutInit();
        String sign = nss.NSDetachedSign(gbk(srcMsg), pfx, password);
        return nss.getLastErrnum() == 0 ? sign : null;
    }

    public static String attachedSign(String srcMsg, byte[] pfx, String password) {
        NetSignServer nss = NetSignServer.getInstanceWithoutInit();
        String sign = nss.NSAttachedSign(gbk(srcMsg), pfx, password);
        return nss.getLastErrnum() == 0 ? sign : null;
    }

    public static boolean detachedVerify(String srcMsg, String signMsg) {
        NetSignServer nss = NetSignServer.getInstanceWithoutInit();
        nss.NSDetachedVerify(gbk(srcMsg), signMsg, rootCert());
        return nss.getLastErrnum() == 0;
    }

    /** The signed text, or null when the signature does not check out. */
    public static String attachedVerify(String signMsg) {
        NetSignServer nss = NetSignServer.getInstanceWithoutInit();
        nss.NSAttachedVerify(signMsg, rootCert());
        try {
            return nss.getLastErrnum() == 0 ? new String(nss.NSGetPlainText(), "GBK") : null;
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getPostURL() {
        return System.getProperty("bankcomm.postURL", "http://localhost:8080/netpay/MerPayB2C");
    }

    public static String getApiURL() {
        return System.getProperty("bankcomm.apiURL", "http://localhost:8080/netpay/interface");
    }

    public static String getOnekeyURL() {
        return System.getProperty("bankcomm.onekeyURL", "http://localhost:8080/netpay/PayB2cTrans");
    }

    public static String getMobileURL() {
        return System.getProperty("bankcomm.mobileURL", "http://localhost:8080/mobilebank/B2CPayment");
    }

    private static byte[] gbk(String s) {
        try {
            return s.getBytes("GBK");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] rootCert() {
        try {
            return Files.readAllBytes(Paths.get(System.getProperty("bankcomm.rootCert", "bankcomm_root.cer")));
        } catch (java.io.IOException e) {
            return new byte[0];
        }
    }
}

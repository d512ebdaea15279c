/* Stand-in for the ChinaPay netpay client (not served by Maven Central): only the members this project calls. */
package chinapay;

import java.security.Signature;

import org.apache.commons.codec.binary.Hex;

/** SHA1withRSA check values in upper-case hex, over the UTF-8 text. */
public class SecureLink {
    private final PrivateKey key;

    public SecureLink(PrivateKey key) {
        this.key = key;
    }

    /** The check value, or null when this link holds no private key. */
    public String Sign(String data) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign((java.security.PrivateKey) key.key);
            s.update(data.getBytes("UTF-8"));
            return Hex.encodeHexString(s.sign()).toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean verifyAuthToken(String data, String checkValue) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify((java.security.PublicKey) key.key);
            s.update(data.getBytes("UTF-8"));
            return s.verify(Hex.decodeHex(checkValue.trim().toCharArray()));
        } catch (Exception e) {
            return false;
        }
    }

    /** Checks the gateway's check value over its answer fields, joined in this order. */
    public boolean verifyTransResponse(String merId, String ordId, String amount, String curyId, String transDate,
                                       String transType, String status, String checkValue) {
        return verifyAuthToken(merId + ordId + amount + curyId + transDate + transType + status, checkValue);
    }
}

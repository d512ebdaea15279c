/* Stand-in for the CMB netpayment client (not served by Maven Central): only the members this project calls. */
package cmb;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/** The merchant check code: HMAC-SHA256 with the merchant key over the fields joined by '|', hex. */
public class MerchantCode {
    public static String genMerchantCode(String key, String date, String branchId, String coNo, String billNo,
                                         String amount, String merchantPara, String merchantUrl, String payerId,
                                         String payeeId, String clientIp, String goodsType, String reserved) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            String data = String.join("|", date, branchId, coNo, billNo, amount, merchantPara, merchantUrl,
                    payerId, payeeId, clientIp, goodsType, reserved);
            return Hex.encodeHexString(mac.doFinal(data.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

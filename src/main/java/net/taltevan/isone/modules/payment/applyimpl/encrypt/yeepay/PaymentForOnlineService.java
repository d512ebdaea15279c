package net.taltevan.isone.modules.payment.applyimpl.encrypt.yeepay;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * 易宝在线支付的HMAC-MD5签名：各字段值按固定顺序连接（空值按空串），以商户密钥做HMAC-MD5，小写十六进制
 */
public class PaymentForOnlineService {

    /**
     * 支付请求的hmac
     */
    public static String getReqMd5HmacForOnlinePayment(String p0_Cmd, String p1_MerId, String p2_Order, String p3_Amt,
                                                       String p4_Cur, String p5_Pid, String p6_Pcat, String p7_Pdesc,
                                                       String p8_Url, String p9_SAF, String pa_MP, String pd_FrpId,
                                                       String pr_NeedResponse, String keyValue) {
        return hmacSign(keyValue, p0_Cmd, p1_MerId, p2_Order, p3_Amt, p4_Cur, p5_Pid, p6_Pcat, p7_Pdesc, p8_Url, p9_SAF,
                pa_MP, pd_FrpId, pr_NeedResponse);
    }

    /**
     * 支付结果通知的hmac与重算值一致时为true；hmac为空时为false
     */
    public static boolean verifyCallback(String hmac, String p1_MerId, String r0_Cmd, String r1_Code, String r2_TrxId,
                                         String r3_Amt, String r4_Cur, String r5_Pid, String r6_Order, String r7_Uid,
                                         String r8_MP, String r9_BType, String keyValue) {
        if (hmac == null || hmac.length() == 0) {
            return false;
        }
        String expected = hmacSign(keyValue, p1_MerId, r0_Cmd, r1_Code, r2_TrxId, r3_Amt, r4_Cur, r5_Pid, r6_Order,
                r7_Uid, r8_MP, r9_BType);
        return hmac.equalsIgnoreCase(expected);
    }

    static String hmacSign(String keyValue, String... values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            sb.append(value == null ? "" : value);
        }
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(keyValue.getBytes("UTF-8"), "HmacMD5"));
            return Hex.encodeHexString(mac.doFinal(sb.toString().getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalArgumentException("hmac计算失败:" + e.getMessage(), e);
        }
    }
}

/*
 * Test-environment counterpart that signs and verifies messages with NetSignServer and supplies
 * fixed test endpoint addresses. A static block loads the root certificate from the classpath
 * once, when the class initialises. Both verify methods check against those bytes and then require
 * NSGetSignerCertInfo(1) to equal bankDN. The sign and verify methods encode or decode text as
 * GBK. They report failure by printing to standard output and returning null or false instead of
 * throwing.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommUtil;

import com.infosec.n.NetSignServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class BankcommTest {

    static String cerPath = "/com/bankcomm/netpay/test_root.cer"; //CER证书路径
    static String bankDN = "C=CN,O=BOCTest,OU=BANKCOMM,OU=Merchants,CN=BocomNetPay"; //交通银行在CER证书中的DN信息
    /**
     * Set once by the static block; it remains null if reading the resource throws IOException.
     */
    static byte[] cerByte = null;

    static {
        try {
            InputStream is = BankcommTest.class.getResourceAsStream(cerPath);
            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
            int byteData = 0;

            while ((byteData = is.read()) != -1) byteArray.write(byteData);

            is.close();
            cerByte = byteArray.toByteArray();
            byteArray.close();
            System.out.println("测试环境cer根证书读取成功");
        } catch (IOException e) {
            System.out.println("测试环境cer根证书读取失败");
            e.printStackTrace();
        }
    }

    //签名(形式为Detached);srcMsg原文(用户端商户提交)
    public static String detachedSign(String srcMsg, byte[] pfxByte, String pfxPassword) {
        // getLastErrnum is read directly after the NetSign call below. Zero is treated as success
        // and any other value as failure.
        NetSignServer nss = NetSignServer.getInstanceWithoutInit();
        String signMsg = null;
        byte[] srcMsgByte = null;

        try {
            // If GBK is unsupported, srcMsgByte stays null and is still passed to the signer.
            srcMsgByte = srcMsg.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            System.out.println("不支持GBK编码");
            e.printStackTrace();
        }

        signMsg = nss.NSDetachedSign(srcMsgByte, pfxByte, pfxPassword);

        if (nss.getLastErrnum() == 0) return signMsg;
        else {
            System.out.println("测试环境 Detached方式签名 失败");
            System.out.println("其中 原文=" + srcMsg);
            return null;
        }
    }

    //验签(形式为Detached)；srcMsg原文(用户端商户提交)，signMsg签名报文(交通银行提交)
    public static boolean detachedVerify(String srcMsg, String signMsg) {
        NetSignServer nss = NetSignServer.getInstanceWithoutInit();
        byte[] srcMsgByte = null;

        try {
            srcMsgByte = srcMsg.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            System.out.println("不支持GBK编码");
            e.printStackTrace();
        }

        nss.NSDetachedVerify(srcMsgByte, signMsg, cerByte);

        // Both conditions must hold: a zero error code and NSGetSignerCertInfo(1) equal to bankDN
        // by String.equals, so case and spacing count. A signature that checks out but carries a
        // different value returns false.
        if (nss.getLastErrnum() == 0 && nss.NSGetSignerCertInfo(1).equals(bankDN)) return true;
        else {
            System.out.println("测试环境 Detached方式验签 失败");
            System.out.println("其中 原文=" + srcMsg);
            System.out.println("其中 签名=" + signMsg);
            return false;
        }
    }

    //签名(形式为Attached);srcMsg原文(用户端商户提交)
    public static String attachedSign(String srcMsg, byte[] pfxByte, String pfxPassword) {
        NetSignServer nss = NetSignServer.getInstanceWithoutInit();
        String signMsg = null;
        byte[] srcMsgByte = null;

        try {
            srcMsgByte = srcMsg.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            System.out.println("不支持GBK编码");
            e.printStackTrace();
        }

        signMsg = nss.NSAttachedSign(srcMsgByte, pfxByte, pfxPassword);

        if (nss.getLastErrnum() == 0) return signMsg;
        else {
            System.out.println("测试环境 Attached方式签名 失败");
            System.out.println("其中 原文=" + srcMsg);
            return null;
        }
    }

    //验签(形式为Attached)；signMsg签名报文(交通银行提交)
    public static String attachedVerify(String signMsg) {
        NetSignServer nss = NetSignServer.getInstanceWithoutInit();
        // Takes only the signed message. After a successful check, the plain text is read back
        // from NetSignServer with NSGetPlainText.
        nss.NSAttachedVerify(signMsg, cerByte);

        if (nss.getLastErrnum() == 0 && nss.NSGetSignerCertInfo(1).equals(bankDN)) {
            byte[] srcMsgByte = nss.NSGetPlainText();
            String srcMsg = null;

            try {
                srcMsg = new String(srcMsgByte, "GBK");
            } catch (UnsupportedEncodingException e) {
                System.out.println("不支持GBK编码");
                e.printStackTrace();
            }

            // Null comes back both when verification fails and when GBK decoding fails, so the
            // caller cannot tell the two apart.
            return srcMsg;
        } else {
            System.out.println("测试环境 Attached方式验签 失败");
            System.out.println("其中 签名=" + signMsg);
            return null;
        }
    }

    //测试环境向交行POST地址
    static String postURL = "https://pbanktest.95559.com.cn/netpay/MerPayB2C";

    //测试环境向交行API网关POST地址
    static String apiURL = "https://pbanktest.95559.com.cn/netpay/interface";

    // 测试环境一键支付POST地址
    static String onekeyURL = "https://pbanktest.95559.com.cn/netpay/PayB2cTrans";

    // 测试环境手机银行POST地址
    static String mobileURL = "https://pbanktest.95559.com.cn/mobilebank/B2CPayment";

    //获取向交行POST地址
    public static String getPostURL() {
        // The address fields are package-private statics, so classes in this package can read or
        // reassign them. Each getter returns whatever value the field holds at call time.
        return postURL;
    }

    //获取向交行API网关POST地址
    public static String getApiURL() {
        return apiURL;
    }

    //获取一键支付POST地址
    public static String getOnekeyURL() {
        return onekeyURL;
    }

    //获取手机银行POST地址
    public static String getMobileURL() {
        return mobileURL;
    }
}

/*
 * Keeps a per-thread merchant certificate, password and environment flag. Signing, verification
 * and URL lookups go to BankcommTest or Production depending on that flag. A thread should call
 * setIsTest and initConfig before detachedSign or attachedSign, because those read the certificate
 * bytes and password cached in the thread's own ThreadLocals. A thread that never ran initConfig
 * passes null bytes and an empty password. post sends a GBK-encoded body over HTTPS and returns
 * the GBK-decoded reply, or an empty string on any failure.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommUtil;

import com.bankcomm.netpay.Production;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class BankcommConifg {
    /**
     * Path whose bytes currently sit in pfxByte for this thread; it starts empty, so the
     * comparison in initConfig never matches a real path on first use.
     */
    private static final ThreadLocal<String> pfxPath = ThreadLocal.withInitial(() -> "");
    private static final ThreadLocal<String> pfxPassword = ThreadLocal.withInitial(() -> "");
    /**
     * A plain static rather than a ThreadLocal, so the last setMerID call from any thread is the
     * value every thread sees.
     */
    private static String merID = "";
    /**
     * Cached certificate bytes for this thread; null until initConfig reads a file successfully.
     */
    private static final ThreadLocal<byte[]> pfxByte = new ThreadLocal<byte[]>();
    // Each request or task thread sets its own environment before it signs or posts.
    private static final ThreadLocal<Boolean> isTest = ThreadLocal.withInitial(() -> false);

    //初始化配置
    public static String initConfig(String pfxPath, String pfxPassword, String merID) {
        // Returns an empty string on success and an error message when the file cannot be read.
        // The password and merchant id are set before the read, so they change even when the read
        // fails. pfxPath is only updated after a successful read, so the next call with the same
        // path retries the file.
        String result = "";
        try {
            setPfxPassword(pfxPassword);
            setMerID(merID);
            // The certificate is read again when this thread last read another merchant's file.
            if (pfxByte.get() == null || !pfxPath.equals(BankcommConifg.pfxPath.get())) {
                InputStream is = new FileInputStream(new File(pfxPath));
                ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
                int byteData = 0;

                // Copies the whole file one byte per read call until read returns -1 at end of
                // stream.
                while ((byteData = is.read()) != -1)
                    byteArray.write(byteData);

                is.close();
                pfxByte.set(byteArray.toByteArray());
                byteArray.close();
            }
            setPfxPath(pfxPath);
        } catch (Exception e) {
            System.out.println("==================pfx商户证书读取失败");
            e.printStackTrace();
            result = "商户证书读取失败";
        }
        return result;
    }

    //服务端向中间业务平台进行网络交易
    public static String post(String url, String param) {
        //设置HTTPS忽略所有错误的证书-仅允许测试环境
        //!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
        //!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
        //！！！严禁在生产环境使用本段代码，一旦使用视为重大安全事故！！！！
        //！！！严禁在生产环境使用本段代码，一旦使用视为重大安全事故！！！！
        //！！！严禁在生产环境使用本段代码，一旦使用视为重大安全事故！！！！
        //!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
        //!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
        SSLSocketFactory testSocketFactory = null;
        // The custom socket factory is only built when this thread's flag is true. If building it
        // throws, the request still goes out with the connection's default factory.
        if (isTest.get()) {
            try {
                // Create a trust manager that does not validate certificate chains
                TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] certs, String authType) {
                    }
                }};
                // Use the all-trusting trust manager for this connection only
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, trustAllCerts, null);
                testSocketFactory = sc.getSocketFactory();

                System.out.println("测试环境尝试忽略所有错误https证书，严禁在生产环境使用本段代码");
            } catch (Exception e) {
                System.out.println("测试环境忽略错误https证书失败");
                e.printStackTrace();
            }
        }
        //生产环境不允许进行上述操作

        String response = "";
        HttpsURLConnection conn = null;
        try {
            // URL with a null context parses url as absolute. A non-https address fails the cast,
            // lands in the catch and returns an empty string.
            conn = (HttpsURLConnection) new URL(null, url).openConnection();
            if (testSocketFactory != null) {
                conn.setSSLSocketFactory(testSocketFactory);
            }
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            try (OutputStream outStream = conn.getOutputStream()) {
                // The body is encoded as GBK, matching the GBK decoding of the reply below.
                outStream.write(param.getBytes("GBK"));
            }
            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
            try (InputStream inStream = conn.getInputStream()) {
                int byteData = 0;

                while ((byteData = inStream.read()) != -1)
                    byteArray.write(byteData);
            }
            byte[] bytes = byteArray.toByteArray();
            byteArray.close();
            // Any failure in connecting, writing or reading leaves response as the empty string,
            // so an empty result stands for either an empty reply or a failure.
            response = new String(bytes, "GBK");
        } catch (Exception e) {
            System.out.println("=====================后台POST交通银行报文失败");
            e.printStackTrace();
        } finally {
            if (conn != null) {
                // disconnect runs in finally, on both the success and the failure path.
                conn.disconnect();
            }
        }
        return response;
    }

    //签名(形式为Detached);srcMsg原文(用户端商户提交)
    public static String detachedSign(String srcMsg) {
        // Signs with this thread's pfxByte and pfxPassword, that is, with whatever initConfig last
        // loaded on the same thread.
        return isTest.get() ? BankcommTest.detachedSign(srcMsg, pfxByte.get(), pfxPassword.get()) : Production.detachedSign(srcMsg, pfxByte.get(), pfxPassword.get());
    }

    //验签(形式为Detached)；srcMsg原文(用户端商户提交)，signMsg签名报文(交通银行提交)
    public static boolean detachedVerify(String srcMsg, String signMsg) {
        // Verification takes no merchant certificate; the thread's flag alone picks the
        // implementation.
        return isTest.get() ? BankcommTest.detachedVerify(srcMsg, signMsg) : Production.detachedVerify(srcMsg, signMsg);
    }

    //签名(形式为Attached);srcMsg原文(用户端商户提交)
    public static String attachedSign(String srcMsg) {
        return isTest.get() ? BankcommTest.attachedSign(srcMsg, pfxByte.get(), pfxPassword.get()) : Production.attachedSign(srcMsg, pfxByte.get(), pfxPassword.get());
    }

    //获取向交通银行POST信息连接
    public static String getPostURL() {
        // Each URL getter reads this thread's flag at call time, so the flag must be set before
        // fetching a URL.
        return isTest.get() ? BankcommTest.getPostURL() : Production.getPostURL();
    }

    //获取API网关的连接
    public static String getApiURL() {
        return isTest.get() ? BankcommTest.getApiURL() : Production.getApiURL();
    }

    ;

    //获取一键支付的连接
    public static String getOnekeyURL() {
        return isTest.get() ? BankcommTest.getOnekeyURL() : Production.getOnekeyURL();
    }

    ;

    //获取手机银行的连接
    public static String getMobileURL() {
        return isTest.get() ? BankcommTest.getMobileURL() : Production.getMobileURL();
    }

    //验签(形式为Attached)；signMsg签名报文(交通银行提交)
    public static String attachedVerify(String signMsg) {
        return isTest.get() ? BankcommTest.attachedVerify(signMsg) : Production.attachedVerify(signMsg);
    }

    public static void setPfxPath(String pfxPath) {
        BankcommConifg.pfxPath.set(pfxPath);
    }

    public static void setPfxPassword(String pfxPassword) {
        BankcommConifg.pfxPassword.set(pfxPassword);
    }

    public static void setMerID(String merID) {
        BankcommConifg.merID = merID;
    }

    /**
     * Sets the flag for the calling thread only; other threads keep their own value, which starts
     * as false.
     */
    public static void setIsTest(boolean isTest) {
        BankcommConifg.isTest.set(isTest);
    }
}

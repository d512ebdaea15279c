/*
 * Posts GBK form text over TLS and returns the reply text, turning any failure into a string
 * starting with "ERR_" instead of an exception. Both public methods build an SSLContext from key
 * store files and hand it to post. NCrpSend supplies only trust material, while httpsUrlSend
 * supplies a client key and uses the same store for trust. Callers tell success from failure only
 * by that prefix.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.icbcutil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;

/**
 * 工商银行https通信：以表单POST报文，返回应答文本；通信失败时返回"ERR_"开头的说明
 */
public class SSLSend {

    /**
     * 经银企互联（NC）提交：用信任库trustStorePath校验服务端证书
     */
    public static String NCrpSend(String data, String url, String trustStorePath) {
        try {
            // The trust store is opened without a password.
            KeyStore trustStore = loadKeyStore(trustStorePath, null);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            SSLContext ctx = SSLContext.getInstance("TLS");
            // No key managers, so the client presents no certificate; the null random source lets
            // the platform choose one.
            ctx.init(null, tmf.getTrustManagers(), null);
            return post(data, url, ctx);
        } catch (Exception e) {
            e.printStackTrace();
            // An exception with no message gives "ERR_null".
            return "ERR_" + e.getMessage();
        }
    }

    /**
     * 用客户证书库keyStorePath（口令keyPwd）双向认证提交，证书库同时作为信任库
     */
    public static String httpsUrlSend(String data, String url, String keyStorePath, String keyPwd) {
        try {
            // A null keyPwd becomes an empty password, used both to open the store and to read its
            // keys.
            char[] pwd = keyPwd == null ? new char[0] : keyPwd.toCharArray();
            KeyStore keyStore = loadKeyStore(keyStorePath, pwd);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, pwd);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The client store is also the trust store, so it must hold the server's certificate
            // or an issuing certificate for it.
            tmf.init(keyStore);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return post(data, url, ctx);
        } catch (Exception e) {
            e.printStackTrace();
            return "ERR_" + e.getMessage();
        }
    }

    /**
     * .pfx/.p12为PKCS12，其余按JKS读取
     */
    private static KeyStore loadKeyStore(String path, char[] pwd) throws Exception {
        String lower = path.toLowerCase();
        // The type is chosen by file extension only, ignoring case: "bank.P12" opens as PKCS12,
        // while "bank.jks" or any other name opens as JKS.
        KeyStore ks = KeyStore.getInstance(lower.endsWith(".pfx") || lower.endsWith(".p12") ? "PKCS12" : "JKS");
        InputStream in = new FileInputStream(path);
        try {
            // The stream is closed even when loading fails, for example on a wrong password.
            ks.load(in, pwd);
        } finally {
            in.close();
        }
        return ks;
    }

    private static String post(String data, String url, SSLContext ctx) throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        // The context applies to this connection only, not to the JVM default.
        conn.setSSLSocketFactory(ctx.getSocketFactory());
        conn.setConnectTimeout(30000);
        // 30 s to connect and 60 s to wait for data.
        conn.setReadTimeout(60000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try {
            OutputStream out = conn.getOutputStream();
            // Data is sent as given, encoded in GBK; it is not URL-encoded here.
            out.write(data.getBytes("GBK"));
            out.close();
            int code = conn.getResponseCode();
            // A non-200 reply returns an "ERR_" text with the status code, without reading the
            // body.
            if (code != 200) {
                return "ERR_http应答码:" + code;
            }
            return IOUtils.toString(conn.getInputStream(), "GBK");
        } finally {
            conn.disconnect();
        }
    }
}

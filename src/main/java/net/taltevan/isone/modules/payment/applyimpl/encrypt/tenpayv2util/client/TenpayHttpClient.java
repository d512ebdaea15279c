/*
 * Sends one HTTP request and keeps the outcome in instance fields instead of returning it. The
 * caller sets reqContent, method, charset, timeout and, optionally, the CA and client certificate
 * files. It then calls call() and reads getResponseCode, getResContent or getErrInfo. call splits
 * a POST address at '?' and builds a mutual-TLS context only when both certificate files are set.
 * It then hands off to send, which writes the body, reads the response in charset and records the
 * status.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;

/**
 * 财付通后台通信：按GET或POST请求reqContent（POST时把"?"后的参数作为请求体），
 * 配置了CA证书和商户证书时走双向认证的https
 */
public class TenpayHttpClient {

    private String reqContent = "";
    private String resContent = "";
    private String method = "POST";
    private String errInfo = "";
    /**
     * Given in seconds; send multiplies it by 1000 for both the connect and read timeouts, so 30
     * gives 30000 ms each.
     */
    private int timeOut = 30;
    private int responseCode = 0;
    /**
     * Encodes the POST body and decodes the response body; it stays GBK unless setCharset is given
     * a non-empty name.
     */
    private String charset = "GBK";
    private File caFile;
    private File certFile;
    private String certPasswd = "";

    public void setReqContent(String reqContent) {
        this.reqContent = reqContent;
    }

    public String getResContent() {
        return resContent;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getErrInfo() {
        return errInfo;
    }

    /**
     * 超时时间，单位秒
     */
    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setCharset(String charset) {
        if (charset != null && charset.length() > 0) {
            this.charset = charset;
        }
    }

    public void setCaInfo(File caFile) {
        this.caFile = caFile;
    }

    public void setCertInfo(File certFile, String certPasswd) {
        this.certFile = certFile;
        this.certPasswd = certPasswd;
    }

    /**
     * 发送请求，应答码为200时返回true
     */
    public boolean call() {
        try {
            String url = reqContent;
            byte[] postData = null;
            // Any method other than POST, ignoring case, leaves postData null, and send treats
            // that as a GET on the full reqContent.
            if ("POST".equalsIgnoreCase(method)) {
                int idx = reqContent.indexOf("?");
                if (idx != -1) {
                    url = reqContent.substring(0, idx);
                    postData = reqContent.substring(idx + 1).getBytes(charset);
                } else {
                    // Without '?' the whole string is the address, and an empty body is still
                    // posted.
                    postData = new byte[0];
                }
            }
            // If only one of the two files is set, no custom context is built and the JVM's
            // default TLS setup applies.
            SSLContext sslContext = (caFile != null && certFile != null) ? getSSLContext() : null;
            send(url, postData, sslContext);
            // Only exactly 200 counts as success; a 201 or 302 returns false with the code put in
            // errInfo, while resContent still holds the body.
            if (responseCode != 200) {
                errInfo = "http应答码:" + responseCode;
                return false;
            }
            return true;
        } catch (Exception e) {
            // Any failure, including certificate loading or a timeout, is reported only through
            // errInfo and a false result.
            errInfo = e.getMessage();
            return false;
        }
    }

    /**
     * 用sslContext以POST方式发送postData
     */
    public void httpsPostMethod(String url, byte[] postData, SSLContext sslContext) throws Exception {
        send(url, postData, sslContext);
    }

    protected void send(String url, byte[] postData, SSLContext sslContext) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The custom socket factory applies only to https URLs; plain http connections ignore the
        // context.
        if (sslContext != null && conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
        }
        conn.setConnectTimeout(timeOut * 1000);
        conn.setReadTimeout(timeOut * 1000);
        try {
            // A non-null body, even an empty one, selects POST, and null selects GET.
            if (postData != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(postData);
                out.flush();
                out.close();
            } else {
                conn.setRequestMethod("GET");
            }
            responseCode = conn.getResponseCode();
            // Status 400 and above is read from the error stream, which can be null when there is
            // no body; resContent is then empty.
            InputStream in = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            resContent = in == null ? "" : IOUtils.toString(in, charset);
        } finally {
            // Disconnect runs even when writing or reading throws.
            conn.disconnect();
        }
    }

    private SSLContext getSSLContext() throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty trust store, so the CA file read below is the only
        // trusted certificate.
        trustStore.load(null, null);
        InputStream caIn = new FileInputStream(caFile);
        try {
            Certificate ca = cf.generateCertificate(caIn);
            trustStore.setCertificateEntry("tenpay", ca);
        } finally {
            caIn.close();
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Server certificates must chain to this one CA, because the JVM's default trust anchors
        // are not added.
        tmf.init(trustStore);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream certIn = new FileInputStream(certFile);
        try {
            // The client certificate file is read as PKCS12, and the same password unlocks both
            // the store and its private key.
            keyStore.load(certIn, certPasswd.toCharArray());
        } finally {
            certIn.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, certPasswd.toCharArray());

        SSLContext ctx = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider pick its default source of randomness.
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }
}

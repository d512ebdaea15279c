/*
 * Concrete sender that takes its address and timeout at construction; for https connections it
 * installs CPHostnameVerifier before the send.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.chinapay;

import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * https方式与ChinaPay通信
 */
public class HttpSSL extends CPHttpConnection {

    /**
     * timeOut is text in milliseconds; a value that does not parse makes sendMsg use 60000.
     */
    public HttpSSL(String httpURL, String timeOut) {
        URL = httpURL;
        this.timeOut = timeOut;
    }

    @Override
    protected HttpURLConnection openConnection() throws Exception {
        HttpURLConnection conn = super.openConnection();
        // A plain http URL gives a non-https connection, which is returned unchanged.
        if (conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setHostnameVerifier(new CPHostnameVerifier());
        }
        return conn;
    }

    @Override
    public byte[] getReceiveData() {
        return receiveData;
    }
}

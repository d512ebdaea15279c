package net.taltevan.isone.modules.payment.applyimpl.encrypt.chinapay;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class CPHostnameVerifier implements HostnameVerifier {
    // captured at class load, before this verifier could be installed as the default
    private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    public CPHostnameVerifier() {
    }

    /**
     * This adds no checks of its own; the result is whatever the captured default verifier
     * returns.
     */
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return DEFAULT_VERIFIER.verify(hostname, session);
    }
}

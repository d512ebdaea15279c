/*
 * Wraps CPHttpConnection, setting its target URL and timeout and exposing the bytes received.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.chinapay;

public class Http extends CPHttpConnection {

    public Http(String httpURL, String timeOut) {
        URL = httpURL;
        this.timeOut = timeOut;
    }

    @Override
    public byte[] getReceiveData() {
        return receiveData;
    }
}

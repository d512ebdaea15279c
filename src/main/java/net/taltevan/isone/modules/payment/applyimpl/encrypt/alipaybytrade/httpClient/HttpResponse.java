/*
 * Holds an HTTP reply as bytes, text, or both.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaybytrade.httpClient;

import java.io.UnsupportedEncodingException;

/**
 * HTTP应答内容
 */
public class HttpResponse {

    private String stringResult;
    private byte[] byteResult;

    public void setStringResult(String stringResult) {
        this.stringResult = stringResult;
    }

    public void setByteResult(byte[] byteResult) {
        this.byteResult = byteResult;
    }

    /**
     * 应答文本；按字节取得时用charset解码
     */
    public String getStringResult(String charset) throws UnsupportedEncodingException {
        // Text that was already decoded wins, and the charset argument is then ignored.
        if (stringResult != null) {
            return stringResult;
        }
        if (byteResult != null) {
            // Bytes are decoded again on every call; an unknown charset throws.
            return new String(byteResult, charset);
        }
        // When neither form was set, the result is null.
        return null;
    }
}

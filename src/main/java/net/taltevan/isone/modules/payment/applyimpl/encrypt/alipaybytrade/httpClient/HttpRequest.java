/*
 * Describes one POST for HttpProtocolHandler: the URL, form pairs, charset and whether the body is
 * decoded up front.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaybytrade.httpClient;

import org.apache.commons.httpclient.NameValuePair;

/**
 * 一次HTTP POST请求：地址、表单参数、编码和期望的结果形式
 */
public class HttpRequest {

    private String url;
    private NameValuePair[] parameters;
    /**
     * Stays UTF-8 unless set; the handler also uses UTF-8 when this is set to null.
     */
    private String charset = "UTF-8";
    private HttpResultType resultType = HttpResultType.BYTES;

    /**
     * The constructor alone decides the result type; there is no setter.
     */
    public HttpRequest(HttpResultType resultType) {
        this.resultType = resultType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public NameValuePair[] getParameters() {
        return parameters;
    }

    public void setParameters(NameValuePair[] parameters) {
        this.parameters = parameters;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public HttpResultType getResultType() {
        return resultType;
    }
}

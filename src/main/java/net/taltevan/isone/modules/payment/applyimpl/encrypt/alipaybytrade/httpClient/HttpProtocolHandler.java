/*
 * Sends an HttpRequest as a form-encoded POST through one shared pooled connection manager and
 * wraps the body in an HttpResponse. Every HttpClient made per call shares that pool, so the
 * limits and timeouts below apply to all callers together.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaybytrade.httpClient;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * 以表单POST方式发送HttpRequest，连接失败时返回null
 */
public class HttpProtocolHandler {

    /**
     * Connect timeout of 8000 and socket read timeout of 30000, in milliseconds as HttpClient
     * takes them.
     */
    private static final int CONNECTION_TIMEOUT = 8000;
    private static final int SO_TIMEOUT = 30000;

    private static final HttpProtocolHandler instance = new HttpProtocolHandler();

    private final MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();

    private HttpProtocolHandler() {
        // At most 30 connections per host and 80 in total are shared by all threads.
        connectionManager.getParams().setDefaultMaxConnectionsPerHost(30);
        connectionManager.getParams().setMaxTotalConnections(80);
        connectionManager.getParams().setConnectionTimeout(CONNECTION_TIMEOUT);
        connectionManager.getParams().setSoTimeout(SO_TIMEOUT);
    }

    public static HttpProtocolHandler getInstance() {
        return instance;
    }

    public HttpResponse execute(HttpRequest request) {
        HttpClient httpclient = new HttpClient(connectionManager);
        // A request with no charset is sent as UTF-8; the same charset goes into both the content
        // charset and the Content-Type header.
        String charset = request.getCharset() == null ? "UTF-8" : request.getCharset();
        PostMethod method = new PostMethod(request.getUrl());
        method.getParams().setContentCharset(charset);
        method.addRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
        if (request.getParameters() != null) {
            method.addParameters(request.getParameters());
        }
        HttpResponse response = new HttpResponse();
        try {
            // executeMethod does not throw on an HTTP error status, so a non-2xx body is still
            // returned as a normal response.
            httpclient.executeMethod(method);
            if (request.getResultType() == HttpResultType.STRING) {
                response.setByteResult(method.getResponseBody());
                // For STRING the body is decoded once here; for BYTES the caller decodes it later.
                response.setStringResult(response.getStringResult(charset));
            } else {
                response.setByteResult(method.getResponseBody());
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException gives null instead of a response, so callers must check for null.
            return null;
        } finally {
            // Runs on every path to give the connection back to the shared pool.
            method.releaseConnection();
        }
        return response;
    }
}

/*
 * Builds the order package string for app payment from the handler's parameters, returned in place
 * of a full gateway URL.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 微信APP支付的订单package：参数按值URL编码后拼接，末尾带MD5签名sign
 */
public class PackageRequestHandler extends RequestHandler {

    public PackageRequestHandler(HttpServletRequest request, HttpServletResponse response) {
        super(request, response);
    }

    /**
     * 返回package串（不含网关地址）
     */
    @Override
    public String getRequestURL() throws UnsupportedEncodingException {
        String charset = getParameter("input_charset");
        // The charset is applied before createSign, and createSign runs before
        // getEncodedParameters so the encoded string carries the sign.
        if (!"".equals(charset)) {
            setInput_charset(charset);
        }
        createSign();
        return getEncodedParameters();
    }
}

/*
 * Adds nothing to the tenpayv2util RequestHandler: parameters, signing and the request URL all
 * come from it, given the servlet request and response.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 财付通请求，签名规则同tenpayv2util.RequestHandler
 */
public class RequestHandler extends net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.RequestHandler {

    public RequestHandler(HttpServletRequest request, HttpServletResponse response) {
        super(request, response);
    }
}

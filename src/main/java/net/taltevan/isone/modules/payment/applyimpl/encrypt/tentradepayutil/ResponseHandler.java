/*
 * Reuses the base notification handler unchanged; the constructor passes the request up, and the
 * base constructor copies its parameters before any sign check.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.tentradepayutil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 财付通通知，验签规则同tenpayv2util.ResponseHandler
 */
public class ResponseHandler extends net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.ResponseHandler {

    public ResponseHandler(HttpServletRequest request, HttpServletResponse response) {
        super(request, response);
    }
}

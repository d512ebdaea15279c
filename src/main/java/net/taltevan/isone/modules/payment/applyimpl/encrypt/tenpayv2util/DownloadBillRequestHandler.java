/*
 * Signs bill-download requests with a fixed field list instead of the sorted, filtered source that
 * the base RequestHandler uses. Because getRequestURL calls createSign, this override decides the
 * sign that is sent in the URL.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.util.MD5Util;

/**
 * 财付通对账单下载请求：签名原串的参数顺序固定为spid、trans_time、stamp、cft_signtype、mchtype，最后接key
 */
public class DownloadBillRequestHandler extends RequestHandler {

    public DownloadBillRequestHandler(HttpServletRequest request, HttpServletResponse response) {
        super(request, response);
    }

    @Override
    protected void createSign() {
        // getParameter returns an empty string for an absent field, so that field still appears as
        // spid= and the like; parameters outside these five are never signed.
        String signSource = "spid=" + getParameter("spid") + "&trans_time=" + getParameter("trans_time")
                + "&stamp=" + getParameter("stamp") + "&cft_signtype=" + getParameter("cft_signtype")
                + "&mchtype=" + getParameter("mchtype") + "&key=" + getKey();
        // Unlike the base class, which upper-cases its sign, this one lower-cases it.
        setParameter("sign", MD5Util.MD5Encode(signSource, getInput_charset()).toLowerCase());
    }
}

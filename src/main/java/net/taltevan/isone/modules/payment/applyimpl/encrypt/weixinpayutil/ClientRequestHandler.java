/*
 * Adds two renderings of the parameters held by the tenpayv2util request handler: a SHA1 signature
 * and a flat XML body. Both walk the parameters in the order getAllParameters returns them.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 返回给客户端的支付参数：SHA1签名和XML片段
 */
public class ClientRequestHandler extends RequestHandler {

    public ClientRequestHandler(HttpServletRequest request, HttpServletResponse response) {
        super(request, response);
    }

    /**
     * 非空参数按名排序拼成k=v&k=v，做SHA1，返回小写十六进制串
     */
    public String createSHA1Sign() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : getAllParameters().entrySet()) {
            // Null and empty values are left out, so {a=1, b=, c=3} hashes "a=1&c=3"; sha1Hex
            // gives 40 lowercase hex characters.
            if (e.getValue() == null || "".equals(e.getValue())) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(e.getKey()).append("=").append(e.getValue());
        }
        return DigestUtils.sha1Hex(sb.toString());
    }

    /**
     * 各参数写成<k>v</k>
     */
    public String getXmlBody() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : getAllParameters().entrySet()) {
            // appkey is kept out of the body, and a null value is appended as the text null.
            if ("appkey".equals(e.getKey())) {
                continue;
            }
            sb.append("<").append(e.getKey()).append(">").append(e.getValue()).append("</").append(e.getKey()).append(">");
        }
        return sb.toString();
    }
}

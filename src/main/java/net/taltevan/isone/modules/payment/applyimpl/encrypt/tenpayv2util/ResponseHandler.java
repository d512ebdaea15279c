/*
 * Checks the sign of an incoming notification. The constructor copies every request parameter into
 * a sorted map. isTenpaySign rebuilds the source with RequestHandler.buildSignSource and the key,
 * hashes it in input_charset and compares the result with the received sign. setKey and
 * setInput_charset must be called before isTenpaySign, because that method reads them.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util;

import java.util.Enumeration;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.util.MD5Util;

/**
 * 财付通通知：读取请求参数并验证签名
 */
public class ResponseHandler {

    private String key = "";
    private String input_charset = "UTF-8";
    protected SortedMap<String, String> parameters = new TreeMap<String, String>();
    protected HttpServletRequest request;
    protected HttpServletResponse response;

    public ResponseHandler(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
        // With a null request the map starts empty and can be filled through setParameter.
        if (request != null) {
            Enumeration<?> names = request.getParameterNames();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                // getParameter yields only the first value of a repeated name, and values are
                // trimmed as setParameter stores them.
                setParameter(name, request.getParameter(name));
            }
        }
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setInput_charset(String input_charset) {
        if (input_charset != null && input_charset.length() > 0) {
            this.input_charset = input_charset;
        }
    }

    public String getInput_charset() {
        return input_charset;
    }

    public String getParameter(String parameter) {
        String s = parameters.get(parameter);
        return (null == s) ? "" : s;
    }

    public void setParameter(String parameter, String parameterValue) {
        parameters.put(parameter, parameterValue == null ? "" : parameterValue.trim());
    }

    /**
     * 按请求签名规则重算签名，与参数sign比较（不区分大小写）；没有sign时为false
     */
    public boolean isTenpaySign() {
        String tenpaySign = getParameter("sign");
        // A missing or blank sign fails at once, since setParameter trims a blank value to empty.
        if ("".equals(tenpaySign)) {
            return false;
        }
        // Request signs are upper-case, so comparing ignoring case accepts either form of the same
        // digest.
        String sign = MD5Util.MD5Encode(RequestHandler.buildSignSource(parameters, key), input_charset);
        return sign.equalsIgnoreCase(tenpaySign);
    }
}

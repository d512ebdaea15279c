/*
 * Signs Alipay request parameters, renders them as an auto-posting form, or posts them
 * server-side. The one-argument paths read the static charset, sign type and key, so these must be
 * set first and are shared process-wide. buildRequestPara is the single step that drops empty
 * values and the signature fields and adds sign and sign_type. Both buildForm and sendPostInfo
 * call it, and post sends the result.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaybytrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaybytrade.httpClient.HttpProtocolHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaybytrade.httpClient.HttpRequest;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaybytrade.httpClient.HttpResponse;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaybytrade.httpClient.HttpResultType;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Alipay_fuction;

import org.apache.commons.httpclient.NameValuePair;

/**
 * 支付宝请求的签名、表单构造和后台提交；编码、签名方式和密钥为静态设置，使用前先设置
 */
public class AlipaySubmit {

    /**
     * These are the static defaults the one-argument overloads use; the setters change them for
     * every caller.
     */
    private static String input_charset = "UTF-8";
    private static String sign_type = "MD5";
    private static String key = "";

    public static void setInput_charset(String input_charset) {
        AlipaySubmit.input_charset = input_charset;
    }

    public static void setSign_type(String sign_type) {
        AlipaySubmit.sign_type = sign_type;
    }

    public static void setKey(String key) {
        AlipaySubmit.key = key;
    }

    /**
     * This overload signs with the static key, sign type and charset.
     */
    static Map<String, String> buildRequestPara(Map<String, String> sParaTemp) {
        return buildRequestPara(sParaTemp, key, sign_type, input_charset);
    }

    /**
     * 去掉空值和sign、sign_type后按key做MD5签名，再加上sign和sign_type
     */
    public static Map<String, String> buildRequestPara(Map<String, String> sParaTemp, String key, String signType, String charset) {
        // Works on a fresh map, so the caller's map is never changed.
        Map<String, String> sPara = new HashMap<String, String>();
        for (Map.Entry<String, String> e : sParaTemp.entrySet()) {
            String name = e.getKey();
            String value = e.getValue();
            if (value == null || value.length() == 0 || "sign".equalsIgnoreCase(name) || "sign_type".equalsIgnoreCase(name)) {
                continue;
            }
            sPara.put(name, value);
        }
        // The signature is computed before sign_type is added. Alipay_fuction.sign skips both
        // signature fields anyway.
        sPara.put("sign", Alipay_fuction.sign(sPara, key, charset));
        // signType is only a label here; the sign itself is always computed through
        // Alipay_fuction.sign.
        sPara.put("sign_type", signType);
        return sPara;
    }

    /**
     * 构造提交到gateway的表单，以图标icon作提交按钮
     */
    public static String buildForm(Map<String, String> sParaTemp, String gateway, String strMethod,
                                   String icon, String iconWidth, String iconHeight) {
        Map<String, String> sPara = buildRequestPara(sParaTemp);
        StringBuilder sbHtml = new StringBuilder();
        // The charset is appended straight onto gateway, so gateway must already end with the
        // query separator.
        sbHtml.append("<form id=\"alipaysubmit\" name=\"alipaysubmit\" action=\"").append(gateway)
                .append("_input_charset=").append(input_charset).append("\" method=\"").append(strMethod).append("\">");
        // Fields come out in HashMap order. That is harmless because the signature was built over
        // sorted names.
        for (Map.Entry<String, String> e : sPara.entrySet()) {
            sbHtml.append("<input type=\"hidden\" name=\"").append(e.getKey()).append("\" value=\"")
                    .append(escape(e.getValue())).append("\"/>");
        }
        // An image input acts as the submit button.
        sbHtml.append("<input type=\"image\" src=\"").append(icon).append("\" width=\"").append(iconWidth)
                .append("\" height=\"").append(iconHeight).append("\" style=\"border:0\"/></form>");
        return sbHtml.toString();
    }

    /**
     * 签名后以POST提交到gateway，返回应答文本
     */
    public static String sendPostInfo(Map<String, String> sParaTemp, String gateway) throws Exception {
        return post(buildRequestPara(sParaTemp), gateway, input_charset);
    }

    /**
     * 把已签名的参数以POST提交到gateway，返回按charset解码的应答文本；连接失败时返回null
     */
    public static String post(Map<String, String> sPara, String gateway, String charset) throws Exception {
        // It asks for bytes and decodes them below with the same charset used to send.
        HttpRequest request = new HttpRequest(HttpResultType.BYTES);
        request.setCharset(charset);
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> e : sPara.entrySet()) {
            pairs.add(new NameValuePair(e.getKey(), e.getValue()));
        }
        request.setParameters(pairs.toArray(new NameValuePair[pairs.size()]));
        request.setUrl(gateway + "_input_charset=" + charset);
        HttpResponse response = HttpProtocolHandler.getInstance().execute(request);
        // The handler returns null on an I/O failure, and that null is passed on to the caller.
        if (response == null) {
            return null;
        }
        return response.getStringResult(charset);
    }

    static String escape(String value) {
        // & is replaced first so the entities added after it are not escaped again; for example
        // a"b becomes a&quot;b, not a&amp;quot;b.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

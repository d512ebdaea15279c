package net.taltevan.thirdinterface.alipay.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaybytrade.httpClient.HttpProtocolHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaybytrade.httpClient.HttpRequest;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaybytrade.httpClient.HttpResponse;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaybytrade.httpClient.HttpResultType;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Alipay_fuction;
import net.taltevan.thirdinterface.alipay.config.AlipayConfig;

import org.apache.commons.httpclient.NameValuePair;

/**
 * 按AlipayConfig的当前设置签名并提交支付宝请求
 */
public class AlipaySubmit {

    /**
     * 支付宝网关地址
     */
    public static String ALIPAY_GATEWAY_NEW = "https://mapi.alipay.com/gateway.do?";

    /**
     * 去掉空值和sign、sign_type后按AlipayConfig.key做MD5签名，再加上sign和sign_type
     */
    public static Map<String, String> buildRequestPara(Map<String, String> sParaTemp) {
        Map<String, String> sPara = new HashMap<String, String>();
        for (Map.Entry<String, String> e : sParaTemp.entrySet()) {
            String name = e.getKey();
            String value = e.getValue();
            if (value == null || value.length() == 0 || "sign".equalsIgnoreCase(name) || "sign_type".equalsIgnoreCase(name)) {
                continue;
            }
            sPara.put(name, value);
        }
        sPara.put("sign", Alipay_fuction.sign(sPara, AlipayConfig.key, AlipayConfig.input_charset));
        sPara.put("sign_type", AlipayConfig.sign_type);
        return sPara;
    }

    /**
     * 构造自动提交到支付宝网关的表单
     */
    public static String buildRequest(Map<String, String> sParaTemp, String strMethod, String strButtonName) {
        Map<String, String> sPara = buildRequestPara(sParaTemp);
        StringBuilder sbHtml = new StringBuilder();
        sbHtml.append("<form id=\"alipaysubmit\" name=\"alipaysubmit\" action=\"").append(ALIPAY_GATEWAY_NEW)
                .append("_input_charset=").append(AlipayConfig.input_charset).append("\" method=\"").append(strMethod).append("\">");
        for (Map.Entry<String, String> e : sPara.entrySet()) {
            sbHtml.append("<input type=\"hidden\" name=\"").append(e.getKey()).append("\" value=\"")
                    .append(e.getValue().replace("&", "&amp;").replace("\"", "&quot;")).append("\"/>");
        }
        sbHtml.append("<input type=\"submit\" value=\"").append(strButtonName).append("\" style=\"display:none;\"></form>");
        sbHtml.append("<script>document.forms['alipaysubmit'].submit();</script>");
        return sbHtml.toString();
    }

    /**
     * 以POST提交到支付宝网关，返回应答文本（XML）；strParaFileName、strFilePath为文件上传用，空串表示不上传
     */
    public static String buildRequest(String strParaFileName, String strFilePath, Map<String, String> sParaTemp) throws Exception {
        Map<String, String> sPara = buildRequestPara(sParaTemp);
        HttpRequest request = new HttpRequest(HttpResultType.BYTES);
        request.setCharset(AlipayConfig.input_charset);
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> e : sPara.entrySet()) {
            pairs.add(new NameValuePair(e.getKey(), e.getValue()));
        }
        request.setParameters(pairs.toArray(new NameValuePair[pairs.size()]));
        request.setUrl(ALIPAY_GATEWAY_NEW + "_input_charset=" + AlipayConfig.input_charset);
        HttpResponse response = HttpProtocolHandler.getInstance().execute(request);
        if (response == null) {
            return null;
        }
        return response.getStringResult(AlipayConfig.input_charset);
    }
}

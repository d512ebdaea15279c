/*
 * Signs Alipay request parameters with the key, sign type and charset currently in AlipayConfig by
 * passing them to the payment module's AlipaySubmit. The signed parameters are then either written
 * out as a self-submitting HTML form or posted to the gateway. Both buildRequest overloads sign
 * through buildRequestPara first, so AlipayConfig must be set before either is called.
 */
package net.taltevan.thirdinterface.alipay.util;

import java.util.Map;

import net.taltevan.thirdinterface.alipay.config.AlipayConfig;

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
        return net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaybytrade.AlipaySubmit.buildRequestPara(
                sParaTemp, AlipayConfig.key, AlipayConfig.sign_type, AlipayConfig.input_charset);
    }

    /**
     * 构造自动提交到支付宝网关的表单
     */
    public static String buildRequest(Map<String, String> sParaTemp, String strMethod, String strButtonName) {
        Map<String, String> sPara = buildRequestPara(sParaTemp);
        StringBuilder sbHtml = new StringBuilder();
        // The gateway URL already ends in '?', so _input_charset becomes the form action's first
        // query parameter.
        sbHtml.append("<form id=\"alipaysubmit\" name=\"alipaysubmit\" action=\"").append(ALIPAY_GATEWAY_NEW)
                .append("_input_charset=").append(AlipayConfig.input_charset).append("\" method=\"").append(strMethod).append("\">");
        for (Map.Entry<String, String> e : sPara.entrySet()) {
            // Values escape & and double quotes so that no value can close the attribute; keys are
            // written as they are.
            sbHtml.append("<input type=\"hidden\" name=\"").append(e.getKey()).append("\" value=\"")
                    .append(e.getValue().replace("&", "&amp;").replace("\"", "&quot;")).append("\"/>");
        }
        sbHtml.append("<input type=\"submit\" value=\"").append(strButtonName).append("\" style=\"display:none;\"></form>");
        // The script submits the form as soon as the page loads, which is why the submit button is
        // hidden.
        sbHtml.append("<script>document.forms['alipaysubmit'].submit();</script>");
        return sbHtml.toString();
    }

    /**
     * 以POST提交到支付宝网关，返回应答文本（XML）；strParaFileName、strFilePath为文件上传用，空串表示不上传
     */
    public static String buildRequest(String strParaFileName, String strFilePath, Map<String, String> sParaTemp) throws Exception {
        return net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaybytrade.AlipaySubmit.post(
                buildRequestPara(sParaTemp), ALIPAY_GATEWAY_NEW, AlipayConfig.input_charset);
    }
}

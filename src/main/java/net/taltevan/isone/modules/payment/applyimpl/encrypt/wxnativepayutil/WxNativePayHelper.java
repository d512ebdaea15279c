/*
 * Collects request parameters in a map sorted by name, adds an MD5 sign made with the app key, and
 * writes them as the XML body. createSign must run after the last setParameter and before
 * parametersToXml, or the XML carries no sign or a stale one.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.wxnativepayutil;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.util.WXUtil;

/**
 * 微信支付（统一下单、退款、查询）请求参数：签名并写成XML
 */
public class WxNativePayHelper {

    private SortedMap<String, String> parameters = new TreeMap<String, String>();
    private String appKey = "";
    private String character = "UTF-8";

    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setCharacter(String character) {
        if (character != null && character.length() > 0) {
            this.character = character;
        }
    }

    /**
     * 计算MD5签名（规则见WXUtil.createSign）并放入参数sign
     */
    public String createSign() {
        // Removing the old sign keeps it out of its own input, so a repeat call after a change
        // gives a fresh sign.
        parameters.remove("sign");
        String sign = WXUtil.createSign(parameters, appKey, character);
        parameters.put("sign", sign);
        return sign;
    }

    /**
     * 非空参数写成<xml><k><![CDATA[v]]></k>...</xml>
     */
    public String parametersToXml() {
        StringBuilder sb = new StringBuilder("<xml>");
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            if (e.getValue() == null || e.getValue().length() == 0) {
                continue;
            }
            // "]]>" inside a value is split across two CDATA sections: "a]]>b" becomes
            // "a]]]]><![CDATA[>b", which still reads back as "a]]>b".
            sb.append("<").append(e.getKey()).append("><![CDATA[")
                    .append(e.getValue().replace("]]>", "]]]]><![CDATA[>"))
                    .append("]]></").append(e.getKey()).append(">");
        }
        sb.append("</xml>");
        return sb.toString();
    }
}

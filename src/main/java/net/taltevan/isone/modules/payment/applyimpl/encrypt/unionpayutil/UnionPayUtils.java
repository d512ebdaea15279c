/*
 * Builds the payment form and checks notification signs for this gateway. Callers pass values as
 * arrays ordered like reqVo or notifyVo. sign pairs those values with the names by position, sorts
 * the pairs by name and hashes them together with the hashed key. createPayHtml and checkSign
 * share sign, so the form and the notification follow the same rule over different field lists.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.unionpayutil;

import java.util.Map;
import java.util.TreeMap;

import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Md5Encrypt;

/**
 * 银联在线支付（UPOP）表单与通知签名。
 * 签名：各字段按名排序拼成k=v&...&，接上md5(密钥)，再做MD5（UTF-8，小写十六进制）
 */
public class UnionPayUtils {

    /** 支付请求字段名，顺序与调用方的值数组一致 */
    public static final String[] reqVo = new String[]{"version", "charset", "transType", "origQid", "merId", "merAbbr",
            "acqCode", "merCode", "commodityUrl", "commodityName", "commodityUnitPrice", "commodityQuantity",
            "commodityDiscount", "transferFee", "orderNumber", "orderAmount", "orderCurrency", "orderTime",
            "customerIp", "customerName", "defaultPayType", "defaultBankNumber", "transTimeout", "frontEndUrl",
            "backEndUrl", "merReserved"};

    /** 通知中参与签名的字段名：第10个为应答码respCode，第11个为应答信息respMsg */
    public static final String[] notifyVo = new String[]{"charset", "cupReserved", "exchangeDate", "exchangeRate",
            "merAbbr", "merId", "orderAmount", "orderCurrency", "orderNumber", "qid", "respCode", "respMsg",
            "respTime", "settleAmount", "settleCurrency", "settleDate", "traceNumber", "traceTime", "transType",
            "version"};

    public static final String SIGN_METHOD_MD5 = "MD5";

    /**
     * Values are matched to names by index, and a missing or null value becomes empty but is still
     * signed; names {b, a} with values {2} give a=&b=2& followed by the key hash.
     */
    static String sign(String[] names, String[] values, String securityKey) {
        Map<String, String> map = new TreeMap<String, String>();
        for (int i = 0; i < names.length; i++) {
            map.put(names[i], (i < values.length && values[i] != null) ? values[i] : "");
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            sb.append(e.getKey()).append("=").append(e.getValue()).append("&");
        }
        // The key is hashed first and appended after the final '&' with no separator, and the
        // whole text is then hashed again.
        sb.append(Md5Encrypt.md5(securityKey, "UTF-8"));
        return Md5Encrypt.md5(sb.toString(), "UTF-8");
    }

    /**
     * 生成提交到gateWay的支付表单，字段值依次对应reqVo（默认银行已在其中）
     */
    public String createPayHtml(String[] valueVo, String gateWay, String securityKey, String defaultBankNumber, String submitBut) {
        String[] values = valueVo;
        StringBuilder html = new StringBuilder();
        html.append("<form id='payOrderForm' name='payOrderForm' action='").append(gateWay).append("' method='post'>");
        for (int i = 0; i < reqVo.length; i++) {
            String value = (i < values.length && values[i] != null) ? values[i] : "";
            html.append("<input type='hidden' name='").append(reqVo[i]).append("' value='")
                    .append(value.replace("&", "&amp;").replace("'", "&#39;")).append("'/>");
        }
        html.append("<input type='hidden' name='signMethod' value='").append(SIGN_METHOD_MD5).append("'/>");
        // signMethod and signature lie outside reqVo, so neither is part of the signed text.
        html.append("<input type='hidden' name='signature' value='").append(sign(reqVo, values, securityKey)).append("'/>");
        html.append(submitBut);
        html.append("</form>");
        return html.toString();
    }

    /**
     * 通知验签：值依次对应notifyVo；签名方法不是MD5或没有签名时为false
     */
    public Boolean checkSign(String[] valueVo, String signMethod, String signature, String securityKey) {
        // signMethod is compared ignoring case, so md5 is accepted, while a null method fails.
        if (signature == null || signature.length() == 0 || !SIGN_METHOD_MD5.equalsIgnoreCase(signMethod)) {
            return false;
        }
        // The value array must follow notifyVo order, with respCode at index 10 and respMsg at
        // index 11; shifting a single value changes the recomputed sign.
        return signature.equalsIgnoreCase(sign(notifyVo, valueVo, securityKey));
    }
}

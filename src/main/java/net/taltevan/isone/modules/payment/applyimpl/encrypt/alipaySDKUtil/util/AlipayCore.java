/*
 * Builds the Alipay mobile order string from a parameter map.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.alipaySDKUtil.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 支付宝移动支付的订单串
 */
public class AlipayCore {

    /**
     * 按参数名排序，拼成 key="value"&key="value" 的待签名串；空值、sign和sign_type不参与
     */
    public static String getNewOrderInfo(Map<String, String> params) {
        List<String> keys = new ArrayList<String>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Entries with empty values and the signature fields are left out, so they never reach
            // the signed text.
            if (e.getValue() == null || e.getValue().length() == 0
                    || "sign".equalsIgnoreCase(e.getKey()) || "sign_type".equalsIgnoreCase(e.getKey())) {
                continue;
            }
            keys.add(e.getKey());
        }
        // Sorts by natural String order, so uppercase names come before lowercase ones.
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                sb.append("&");
            }
            // Each value is wrapped in double quotes as is; for example {b=2, a=1} gives
            // a="1"&b="2".
            sb.append(keys.get(i)).append("=\"").append(params.get(keys.get(i))).append("\"");
        }
        return sb.toString();
    }
}

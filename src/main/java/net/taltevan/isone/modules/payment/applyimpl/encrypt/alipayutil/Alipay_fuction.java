/*
 * MD5 signing of Alipay parameters and the remote notify check that AlipayNotify uses.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 支付宝通知的签名与验证
 */
public class Alipay_fuction {

    /**
     * 去掉sign、sign_type和空值后按参数名排序，拼成a=1&b=2再接上key，按charset做MD5
     */
    public static String sign(Map params, String privateKey, String input_charset) {
        // Accepts a raw Map. Every key must be a String, or the cast throws.
        List<String> keys = new ArrayList<String>();
        for (Object k : params.keySet()) {
            String name = (String) k;
            Object value = params.get(name);
            if (name == null || value == null || String.valueOf(value).length() == 0
                    || name.equalsIgnoreCase("sign") || name.equalsIgnoreCase("sign_type")) {
                continue;
            }
            keys.add(name);
        }
        // Example: {b=2, a=1, sign=x} with key K hashes "a=1&b=2K". The names are sorted so the
        // result does not depend on map order.
        Collections.sort(keys);
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                content.append("&");
            }
            content.append(keys.get(i)).append("=").append(String.valueOf(params.get(keys.get(i))));
        }
        // The key is appended right after the last value with no separator, then hashed in
        // input_charset.
        return Md5Encrypt.md5(content.toString() + privateKey, input_charset);
    }

    /**
     * 请求通知验证地址，返回应答的第一行（"true"表示通知有效）
     */
    public static String checkurl(String urlvalue) {
        // Any exception resets the result to "", and the stack trace is printed.
        String inputLine = "";
        try {
            URL url = new URL(urlvalue);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            // The reply is read with the platform default charset, and only its first line is
            // used.
            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            try {
                inputLine = in.readLine();
            } finally {
                in.close();
            }
            // An empty reply leaves inputLine null, and null is what gets returned.
            if (inputLine != null) {
                inputLine = inputLine.trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
            inputLine = "";
        }
        return inputLine;
    }
}

/*
 * Builds the small JSON reply object with keys code and msg, either from two strings or from a
 * MessageCode constant's code and description, or as that object already serialized to text.
 */
package net.taltevan.isone.open.tools;

import org.json.JSONObject;

public class MessageHelper {

    public static JSONObject getMessage(String code, String msg) throws Exception {
        JSONObject jResult = new JSONObject();
        jResult.put("code", code);
        jResult.put("msg", msg);
        return jResult;
    }

    public static JSONObject getMessage(MessageCode messageCode) throws Exception {

        JSONObject jResult = new JSONObject();
        // Copies getCode and getDesc directly; for example, mc14 gives code "14" and msg "签名为空".
        jResult.put("code", messageCode.getCode());
        jResult.put("msg", messageCode.getDesc());
        return jResult;
    }

    public static String getStringMessage(String code, String msg) throws Exception {
        JSONObject jResult = new JSONObject();
        jResult.put("code", code);
        jResult.put("msg", msg);
        return jResult.toString();
    }
}

/*
 * Packs a failure result type and its message into a JSON string, and parses such a string back
 * into a JSONObject.
 */
package net.taltevan.isone.modules.order;

import net.taltevan.isone.modules.order.bean.OrderExceptionResultTypes;

import org.json.JSONObject;

public class OrderExceptionInfoHelper {

    /**
     * The type is stored by enum constant name, so "type" holds that constant's name and "info"
     * holds the message unchanged.
     */
    public static String buildExceptionInfo(OrderExceptionResultTypes type, String originalInfo) throws Exception {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("type", type.name());
        jsonObject.put("info", originalInfo);
        return jsonObject.toString();
    }

    /**
     * Any failure while parsing is swallowed and returns null, so callers must check for null.
     */
    public static JSONObject getExceptionInfo(String string) throws Exception {
        JSONObject jExceptionResult = null;
        try {
            jExceptionResult = new JSONObject(string);
        } catch (Exception e) {
        }

        return jExceptionResult;
    }
}

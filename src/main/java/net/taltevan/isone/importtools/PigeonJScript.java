/*
 * Renders records as JavaScript object-literal text. Each record has a quoted id and either action
 * putobject with a content object, or action putlist with a value array of objects. Values are
 * single-quoted and escaped, except the strings true and false, which are written bare.
 * builderJScriptObject joins the rendered records into one array literal.
 */
package net.taltevan.isone.importtools;

import java.util.List;
import java.util.Map;

public class PigeonJScript {

    /**
     * convert list to JsObject
     */
    public static String builderJScriptObject(List<String> list) {

        StringBuilder content = new StringBuilder();
        String sign = ",\n\t";
        for (String objStr : list) {
            content.append(objStr + sign);
        }

        // The trailing separator is cut from its comma. An empty list has no comma, so delete
        // receives -1 and throws StringIndexOutOfBoundsException; a null entry is written as null.
        return "[\n\t" + content.delete(content.lastIndexOf(","), content.length()) + "\n]";
    }

    /**
     * convert map to a putobject JScriptObject whose content holds the map entries;
     * returns null when id is null or the map is empty
     */
    public static String getObject(String id, Map<String, String> map) {
        if (id == null || map.isEmpty()) return null;
        return "{\n\t\t" + createAction(id, "object") + createContent(map) + "\n\t}";
    }

    public static String getList(String id, List<Map<String, String>> list) {
        if (id == null || list.isEmpty()) return null;
        return "{\n\t\t" + createAction(id, "list") + createContent(list) + "\n\t}";
    }

    /**
     * Wraps a single map in a one-element value array, with no null or empty check.
     */
    public static String getList(String id, Map<String, String> map) {
        return "{\n\t\t" + createAction(id, "list") + createValueArray(map) + "\n\t}";
    }

    private static String builderContent(String contents) {
        return "content:{\n\t\t\t" + contents + "\n\t\t}";
    }

    private static String builderValue(String contents) {
        return "value:[\n\t\t\t" + contents + "\n\t\t]";
    }

    private static String createAction(String id, String actionType) {
        return "object".equals(actionType) ? "action:'putobject',\n\t\tid:'" + id + "',\n\t\t"
                : "action:'putlist',\n\t\tid:'" + id + "',\n\t\t";
    }

    private static String parseMap(Map<String, String> map) {
        StringBuilder content = new StringBuilder();

        String signLeft;
        String signRight;
        for (Map.Entry<String, String> val : map.entrySet()) {
            // Example: {important=true, name=Size} renders as important:true, name:'Size'; a null
            // value becomes the text null inside quotes.
            if ("true".equals(val.getValue()) || "false".equals(val.getValue())) {
                signLeft = ":";
                signRight = ",\n\t\t\t";
            } else {
                signLeft = ":'";
                signRight = "',\n\t\t\t";
            }

            content.append(val.getKey() + signLeft + escapeValue(val.getValue()) + signRight);
        }
        return content.delete(content.lastIndexOf(","), content.length()).toString();
    }

    private static String escapeValue(String value) {
        if (value == null) return null;
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String createContent(Map<String, String> map) {
        return builderContent(parseMap(map));
    }

    private static String createContent(List<Map<String, String>> list) {
        String signLeft = "{\n\t\t\t";
        String signRight = "\n\t\t\t},\n\t\t\t";
        StringBuilder content = new StringBuilder();
        for (Map<String, String> map : list) {
            content.append(signLeft + parseMap(map) + signRight);
        }
        // Removes the comma after the last object.
        content.delete(content.lastIndexOf(","), content.length());
        return builderValue(content.toString());
    }

    private static String createValueArray(Map<String, String> map) {
        return builderValue("{\n\t\t\t" + parseMap(map) + "\n\t\t\t}");
    }

}

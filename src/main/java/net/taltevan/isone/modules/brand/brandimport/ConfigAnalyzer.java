/*
 * Turns the config's commonColumns array into one JSON object that maps each columnKey to its
 * columnIndex string. If the array is missing, the result is an empty object.
 */
package net.taltevan.isone.modules.brand.brandimport;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigAnalyzer {
    public static JSONObject getCommonColumns(JSONObject jConfig) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray columns = jConfig.optJSONArray("commonColumns");
        if (columns != null) {
            for (int i=0;i<columns.length();i++) {
                JSONObject jColumn = columns.optJSONObject(i);
                String columnKey = jColumn.optString("columnKey");
                if (checkColumnKey(columnKey)) {
                    // When two entries share a columnKey, the later one overwrites the earlier. A
                    // missing columnIndex is stored as an empty string by optString.
                    result.put(columnKey, jColumn.optString("columnIndex"));
                }
            }
        }
        return result;
    }

    public static boolean checkColumnKey(String columnKey) throws Exception {
        return true;
    }
}

/*
 * Reduces a list of attribute JSON objects to one JSON object keyed by each attribute's id,
 * keeping only id, name and standardValues.
 */
package net.taltevan.isone.modules.dynatmpl;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopTools {

    public static JSONObject simplifyInventoryPropertyAndSetPriceAttrs(List<JSONObject> attrList) {
        JSONObject result = new JSONObject();
        // Null or empty input yields an empty object, never null.
        if (attrList == null || attrList.size() == 0)
            return result;
        try {

            for (JSONObject jAttr : attrList) {
                JSONObject jRecord = new JSONObject();
                String id = jAttr.optString("id");
                jRecord.put("id", id);
                jRecord.put("name", jAttr.optString("name"));
                jRecord.put("standardValues", jAttr.optJSONArray("standardValues"));
                // Duplicate ids overwrite earlier entries, and an attribute without an id is
                // stored under the empty-string key.
                result.put(id, jRecord);
            }
        } catch (JSONException e) {
            // The loop stops at the first JSONException, and the entries built up to that point
            // are still returned.
            System.out.println("ERROR:" + ShopTools.class.getName() + ".simplifyInventoryPropertyAndSetPriceAttrs() attrList data format error");
        }
        return result;
    }

}

/*
 * Static readers that take single fields out of a group-item JSON object and return a fixed
 * fallback instead of failing when the object is null.
 */
package net.taltevan.isone.modules.freegroup;

import org.json.JSONObject;

public class FreeGroupValueUtil {
	public static String getFreeGroupId(JSONObject jFreeGroup) throws Exception {
		if (jFreeGroup == null) {
			return "";
		}
		// optString gives "" when the key is absent, so a null object and a missing id give the
		// same result.
		return jFreeGroup.optString("id");
	}

	public static String getColumnId(JSONObject jFreeGroup) throws Exception {
		if (jFreeGroup == null) {
			return "";
		}
		return jFreeGroup.optString("columnId");
	}

	public static String getMerchantId(JSONObject jFreeGroup) throws Exception {
		if (jFreeGroup == null) {
			return "";
		}
		return jFreeGroup.optString("merchantId");
	}

    public static boolean isDeleted(JSONObject jFreeGroup) throws Exception {
        // A null object counts as deleted, so a deletion check treats a missing record as gone.
        if (jFreeGroup == null) {
            return true;
        }
        // optBoolean gives false when the key is absent.
        return jFreeGroup.optBoolean("isDeleted");
    }
}

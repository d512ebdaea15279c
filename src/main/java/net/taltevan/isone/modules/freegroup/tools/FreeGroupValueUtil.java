/*
 * Reads and writes the fields of a free group JSONObject through static accessors that accept
 * null, so callers need no null checks. A null group makes getters return a fixed default and
 * makes setters do nothing. The defaults are an empty string, 0, null for parts, true for
 * isDeleted, and "0.00" for the formatted price. Missing fields fall back to the optString,
 * optLong and optBoolean defaults of org.json. Times and prices are read as long numbers, although
 * several setters store them as strings.
 */
package net.taltevan.isone.modules.freegroup.tools;

import net.taltevan.isone.modules.price.PriceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreeGroupValueUtil {

    public static String getFreeGroupId(JSONObject jFreeGroup) throws Exception {
        if (jFreeGroup == null) {
            return "";
        }
        // The group id is read from the objId key; a missing key gives an empty string.
        return jFreeGroup.optString("objId");
    }

    public static String getFreeGroupVersionId(JSONObject jFreeGroup) throws Exception {
        if (jFreeGroup == null) {
            return "";
        }
        // The version is stored under the _v key.
        return jFreeGroup.optString("_v");
    }

    public static String getFreeGroupName(JSONObject jFreeGroup) throws Exception {
        if (jFreeGroup == null) {
            return "";
        }
        return jFreeGroup.optString("name");
    }

    public static void setFreeGroupName(JSONObject jFreeGroup, String name) throws Exception {
        if (jFreeGroup == null) {
            return;
        }
        jFreeGroup.put("name", name);
    }

    public static String getColumnId(JSONObject jFreeGroup) throws Exception {
        if (jFreeGroup == null) {
            return "";
        }
        return jFreeGroup.optString("columnId");
    }

    public static void setColumnId(JSONObject jFreeGroup, String columnId) throws Exception {
        if (jFreeGroup == null) {
            return;
        }
        jFreeGroup.put("columnId", columnId);
    }

    public static String getMerchantId(JSONObject jFreeGroup) throws Exception {
        if (jFreeGroup == null) {
            return "";
        }
        return jFreeGroup.optString("merchantId");
    }

    public static void setMerchantId(JSONObject jFreeGroup, String merchantId) throws Exception {
        if (jFreeGroup == null) {
            return;
        }
        jFreeGroup.put("merchantId", merchantId);
    }

    public static boolean isDeleted(JSONObject jFreeGroup) throws Exception {
        if (jFreeGroup == null) {
            // Null is reported as deleted, unlike the neutral empty or zero defaults of the other
            // getters.
            return true;
        }
        return jFreeGroup.optBoolean("isDeleted");
    }

    /**
     * Returns null rather than an empty array when the group or its parts are missing, so callers
     * must check before iterating, as FreeGroupUtil does.
     */
    public static JSONArray getParts(JSONObject jFreeGroup) throws Exception {
        if (jFreeGroup == null) {
            return null;
        }

        return jFreeGroup.optJSONArray("parts");
    }

    public static void setParts(JSONObject jFreeGroup, JSONArray parts) throws Exception {
        if (jFreeGroup == null) {
            return;
        }
        jFreeGroup.put("parts", parts);
    }

    public static String getPublishState(JSONObject jFreeGroup) throws Exception {
        if (jFreeGroup == null) {
            return "";
        }
        return jFreeGroup.optString("publishState");
    }

    public static void setPublishState(JSONObject jFreeGroup, String publishState) throws Exception {
        if (jFreeGroup == null) {
            return;
        }
        jFreeGroup.put("publishState", publishState);
    }

    /**
     * The price is stored as a long and formatted by PriceUtil.divide100. A null group gives
     * "0.00" directly, while a missing unitPrice is formatted from 0.
     */
    public static String getFormatUnitPrice(JSONObject jFreeGroup) throws Exception {
        if (jFreeGroup == null) {
            return "0.00";
        }
        long unitPrice = getUnitPrice(jFreeGroup);
        return PriceUtil.divide100(unitPrice);
    }

    public static String getBeginDateTime(JSONObject jFreeGroup) throws Exception {
        if (jFreeGroup == null) {
            return "";
        }
        return jFreeGroup.optString("beginDateTime");
    }

    /**
     * Reads the same key as getBeginDateTime but as a number. org.json's optLong also parses a
     * numeric string, such as one stored by setBeginDateTime, and anything non-numeric gives 0.
     */
    public static long getBeginDateTimeLong(JSONObject jFreeGroup) throws Exception {
        if (jFreeGroup == null) {
            return 0;
        }
        return jFreeGroup.optLong("beginDateTime");
    }

    /**
     * Stores the value as a string. FreeGroupUtil.isAvailable reads it back through
     * getBeginDateTimeLong and compares it with System.currentTimeMillis, so it must hold
     * milliseconds as digits for the time window to work.
     */
    public static void setBeginDateTime(JSONObject jFreeGroup, String beginDateTime) throws Exception {
        if (jFreeGroup == null) {
            return;
        }
        jFreeGroup.put("beginDateTime", beginDateTime);
    }

    public static String getEndDateTime(JSONObject jFreeGroup) throws Exception {
        if (jFreeGroup == null) {
            return "";
        }
        return jFreeGroup.optString("endDateTime");
    }

    /**
     * A missing or non-numeric end time gives 0, which makes isAvailable reject the group.
     */
    public static long getEndDateTimeLong(JSONObject jFreeGroup) throws Exception {
        if (jFreeGroup == null) {
            return 0;
        }
        return jFreeGroup.optLong("endDateTime");
    }

    /**
     * Uses the same string storage as setBeginDateTime, and the value is likewise compared against
     * the current time in milliseconds.
     */
    public static void setEndDateTime(JSONObject jFreeGroup, String endDateTime) throws Exception {
        if (jFreeGroup == null) {
            return;
        }
        jFreeGroup.put("endDateTime", endDateTime);
    }

    public static long getUnitPrice(JSONObject jFreeGroup) throws Exception {
        if (jFreeGroup == null) {
            return 0;
        }
        return jFreeGroup.optLong("unitPrice");
    }

    /**
     * Keeps the price as a long, unlike the date setters, so getUnitPrice reads it back without
     * parsing.
     */
    public static void setUnitPrice(JSONObject jFreeGroup, long unitPrice) throws Exception {
        if (jFreeGroup == null) {
            return;
        }
        jFreeGroup.put("unitPrice", unitPrice);
    }

    public static String getCreateUserId(JSONObject jFreeGroup) throws Exception {
        if (jFreeGroup == null) {
            return "";
        }
        return jFreeGroup.optString("createUserId");
    }

    public static void setCreateUserId(JSONObject jFreeGroup, String createUserId) throws Exception {
        if (jFreeGroup == null) {
            return;
        }
        jFreeGroup.put("createUserId", createUserId);
    }

    public static long getCreateTime(JSONObject jFreeGroup) throws Exception {
        if (jFreeGroup == null) {
            return 0;
        }
        return jFreeGroup.optLong("createTime");
    }

    /**
     * Stores the time as a decimal string, which getCreateTime converts back with optLong.
     */
    public static void setCreateTime(JSONObject jFreeGroup, long createTime) throws Exception {
        if (jFreeGroup == null) {
            return;
        }
        jFreeGroup.put("createTime", String.valueOf(createTime));
    }


}

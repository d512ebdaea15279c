/*
 * Reads one string field at a time from a cinema JSON object, with one static accessor per key and
 * no shared state, so the methods can be called in any order. Each returns null when the object
 * itself is null. Otherwise org.json's optString returns an empty string for a missing or
 * JSON-null key, and the toString form of a non-string value. Callers must therefore tell null (no
 * object) apart from empty (no field).
 */
package net.taltevan.isone.modules.movie.tools;

import org.json.JSONObject;

public class CinemaValueUtil {

    /**
     * Every accessor below has this shape: a null guard, then a single optString read of the key
     * spelled like the method name, except where noted.
     */
    public static String getColumnId(JSONObject jCinema) throws Exception {
        if (jCinema == null) {
            return null;
        }
        // A numeric columnId such as 12 comes back as the string "12" rather than failing.
        return jCinema.optString("columnId");
    }

    public static String getMerchantId(JSONObject jCinema) throws Exception {
        if (jCinema == null) {
            return null;
        }
        return jCinema.optString("merchantId");
    }

    public static String getId(JSONObject jCinema) throws Exception {
        if (jCinema == null) {
            return null;
        }
        return jCinema.optString("id");
    }

    public static String getCinemaCode(JSONObject jCinema) throws Exception {
        if (jCinema == null) {
            return null;
        }
        return jCinema.optString("cinemaCode");
    }

    public static String getName(JSONObject jCinema) throws Exception {
        if (jCinema == null) {
            return null;
        }
        return jCinema.optString("name");
    }

    public static String getName_en(JSONObject jCinema) throws Exception {
        if (jCinema == null) {
            return null;
        }
        return jCinema.optString("name_en");
    }

    public static String getRegionId(JSONObject jCinema) throws Exception {
        if (jCinema == null) {
            return null;
        }
        return jCinema.optString("regionId");
    }

    public static String getAreaId(JSONObject jCinema) throws Exception {
        if (jCinema == null) {
            return null;
        }
        return jCinema.optString("areaId");
    }

    public static String getContactPhone(JSONObject jCinema) throws Exception {
        if (jCinema == null) {
            return null;
        }
        return jCinema.optString("contactPhone");
    }

    public static String getAddress(JSONObject jCinema) throws Exception {
        if (jCinema == null) {
            return null;
        }
        return jCinema.optString("address");
    }

    public static String getOpenTime(JSONObject jCinema) throws Exception {
        if (jCinema == null) {
            return null;
        }
        return jCinema.optString("openTime");
    }

    /**
     * pointX and pointY are returned as raw strings and are not parsed into numbers here, so an
     * unparsable coordinate only shows up in the caller.
     */
    public static String getPointX(JSONObject jCinema) throws Exception {
        if (jCinema == null) {
            return null;
        }
        return jCinema.optString("pointX");
    }

    public static String getPointY(JSONObject jCinema) throws Exception {
        if (jCinema == null) {
            return null;
        }
        return jCinema.optString("pointY");
    }

    /**
     * The key read is lowercase bpointX, so a JSON field spelled BPointX to match the method name
     * would not be found and would yield an empty string.
     */
    public static String getBPointX(JSONObject jCinema) throws Exception {
        if (jCinema == null) {
            return null;
        }
        return jCinema.optString("bpointX");
    }

    /**
     * Same casing as bpointX: the key is bpointY.
     */
    public static String getBPointY(JSONObject jCinema) throws Exception {
        if (jCinema == null) {
            return null;
        }
        return jCinema.optString("bpointY");
    }

    public static String getGeneralMark(JSONObject jCinema) throws Exception {
        if (jCinema == null) {
            return null;
        }
        return jCinema.optString("generalMark");
    }

    public static String getFeature(JSONObject jCinema) throws Exception {
        if (jCinema == null) {
            return null;
        }
        return jCinema.optString("feature");
    }

    public static String getTransport(JSONObject jCinema) throws Exception {
        if (jCinema == null) {
            return null;
        }
        return jCinema.optString("transport");
    }

    public static String getLineName(JSONObject jCinema) throws Exception {
        if (jCinema == null) {
            return null;
        }
        return jCinema.optString("lineName");
    }

    public static String getStationName(JSONObject jCinema) throws Exception {
        if (jCinema == null) {
            return null;
        }
        return jCinema.optString("stationName");
    }

    public static String getExitNumber(JSONObject jCinema) throws Exception {
        if (jCinema == null) {
            return null;
        }
        return jCinema.optString("exitNumber");
    }

    public static String getContent(JSONObject jCinema) throws Exception {
        if (jCinema == null) {
            return null;
        }
        return jCinema.optString("content");
    }

    /**
     * Returns the stored id string, not file contents; an absent logo gives an empty string, not
     * null.
     */
    public static String getLogoFileId(JSONObject jCinema) throws Exception {
        if (jCinema == null) {
            return null;
        }
        return jCinema.optString("logoFileId");
    }

}

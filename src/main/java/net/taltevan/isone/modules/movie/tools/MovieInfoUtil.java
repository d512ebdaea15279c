/*
 * Reads fields from a movie-info JSON object, one static accessor per key; MerchantMovieAddHelper
 * uses them to validate input and build a new movie record. Most accessors return an empty string
 * for a null object, but getMovieSize, getLogoFileId and getType return null, and getHot returns
 * 0. Null checks therefore differ by field, while a present object always yields a non-null string
 * through optString.
 */
package net.taltevan.isone.modules.movie.tools;

import org.json.JSONObject;

/**
 * 获取电影信息类
 */
public class MovieInfoUtil {

    public static String getId(JSONObject jMovie) throws Exception {
        if (jMovie == null) {
            return "";
        }
        return jMovie.optString("id");
    }

    /**
     * The movie code is stored on the merchant link, not on the movie record.
     */
    public static String getMovieCode(JSONObject jMovie) throws Exception {
        if (jMovie == null) {
            return "";
        }
        return jMovie.optString("movieCode");
    }

    /**
     * MerchantMovieAddHelper treats a blank result here as invalid input, and also uses it as the
     * lookup key for an existing movie.
     */
    public static String getName_cn(JSONObject jMovie) throws Exception {
        if (jMovie == null) {
            return "";
        }
        return jMovie.optString("name_cn");
    }

    public static String getName_en(JSONObject jMovie) throws Exception {
        if (jMovie == null) {
            return "";
        }
        return jMovie.optString("name_en");
    }

    public static String getName_hk(JSONObject jMovie) throws Exception {
        if (jMovie == null) {
            return "";
        }
        return jMovie.optString("name_hk");
    }

    public static String getName_other(JSONObject jMovie) throws Exception {
        if (jMovie == null) {
            return "";
        }
        return jMovie.optString("name_other");
    }

    public static String getDirector(JSONObject jMovie) throws Exception {
        if (jMovie == null) {
            return "";
        }
        return jMovie.optString("director");
    }

    public static String getStars(JSONObject jMovie) throws Exception {
        if (jMovie == null) {
            return "";
        }
        return jMovie.optString("stars");
    }

    public static String getLanguage(JSONObject jMovie) throws Exception {
        if (jMovie == null) {
            return "";
        }
        return jMovie.optString("language");
    }

    public static String getHighlight(JSONObject jMovie) throws Exception {
        if (jMovie == null) {
            return "";
        }
        return jMovie.optString("highlight");
    }

    public static String getMovieSize(JSONObject jMovie) throws Exception {
        if (jMovie == null) {
            return null;
        }
        return jMovie.optString("movieSize");
    }

    public static String getRegion(JSONObject jMovie) throws Exception {
        if (jMovie == null) {
            return "";
        }
        return jMovie.optString("region");
    }

    public static String getShowDate(JSONObject jMovie) throws Exception {
        if (jMovie == null) {
            return "";
        }
        return jMovie.optString("showDate");
    }

    /**
     * optInt gives 0 when hot is missing or its value can't be read as an int, so 0 means both
     * unset and zero.
     */
    public static int getHot(JSONObject jMovie) throws Exception {
        if (jMovie == null) {
            return 0;
        }
        return jMovie.optInt("hot");
    }

    public static String getContent(JSONObject jMovie) throws Exception {
        if (jMovie == null) {
            return "";
        }
        return jMovie.optString("content");
    }

    public static String getLogoFileId(JSONObject jMovie) throws Exception {
        if (jMovie == null) {
            return null;
        }
        return jMovie.optString("logoFileId");
    }

    /**
     * The type value is a slash-separated list such as "Action/Comedy", which
     * MerchantMovieAddHelper splits into category names; a blank value adds no categories.
     */
    public static String getType(JSONObject jMovie) throws Exception {
        if (jMovie == null) {
            return null;
        }
        return jMovie.optString("type");
    }

}

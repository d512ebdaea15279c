package net.taltevan.isone.modules.movie.tools;

import org.json.JSONObject;

/**
 * 影院信息的工具类
 */
public class CinemaInfoUtil {

    /**
     * 获取影院编码
     *
     * @param jCinema 影院对象
     * @return
     */
    public static String getCinemaCode(JSONObject jCinema) throws Exception {
        // Every getter here gives "" for a null object, and optString gives "" for a missing key.
        // The exceptions are getLineName and getLogoFileId, which return null for a null object.
        if (jCinema == null)
            return "";
        // optString turns non-string values such as numbers into their text, so callers always get
        // a String.
        return jCinema.optString("cinemaCode");
    }

    /**
     * 获取影院名称
     *
     * @param jCinema 影院对象
     * @return
     */
    public static String getName(JSONObject jCinema) throws Exception {
        if (jCinema == null)
            return "";
        return jCinema.optString("name");
    }

    /**
     * 获取影院英文名称
     *
     * @param jCinema 影院对象
     * @return
     */
    public static String getName_en(JSONObject jCinema) throws Exception {
        if (jCinema == null)
            return "";
        return jCinema.optString("name_en");
    }

    /**
     * 获取区域表id
     *
     * @param jCinema 影院对象
     * @return String
     */
    public static String getRegionId(JSONObject jCinema) throws Exception {
        // regionId and areaId are separate keys; the getter name picks the key, whatever the doc
        // text says.
        if (jCinema == null)
            return "";
        return jCinema.optString("regionId");
    }

    /**
     * 获取region表id
     *
     * @param jCinema 影院对象
     * @return String
     */
    public static String getAreaId(JSONObject jCinema) throws Exception {
        if (jCinema == null)
            return "";
        return jCinema.optString("areaId");
    }

    /**
     * 获取影院电话
     *
     * @param jCinema 影院对象
     * @return
     */
    public static String getContactPhone(JSONObject jCinema) throws Exception {
        if (jCinema == null)
            return "";
        return jCinema.optString("contactPhone");
    }

    /**
     * 获取影院地址
     *
     * @param jCinema 影院对象
     * @return
     */
    public static String getAddress(JSONObject jCinema) throws Exception {
        if (jCinema == null)
            return "";
        return jCinema.optString("address");
    }

    /**
     * 获取影院开放时间
     *
     * @param jCinema 影院对象
     * @return
     */
    public static String getOpenTime(JSONObject jCinema) throws Exception {
        if (jCinema == null)
            return "";
        return jCinema.optString("openTime");
    }

    /**
     * 获取影院经度
     *
     * @param jCinema 影院对象
     * @return
     */
    public static String getPointX(JSONObject jCinema) throws Exception {
        if (jCinema == null)
            return "";
        // Coordinates are kept as strings with no numeric or range check, so any text passes
        // through.
        return jCinema.optString("pointX");
    }

    /**
     * 获取影院纬度
     *
     * @param jCinema 影院对象
     * @return
     */
    public static String getPointY(JSONObject jCinema) throws Exception {
        if (jCinema == null)
            return "";
        return jCinema.optString("pointY");
    }

    /**
     * 获取百度经度
     *
     * @param jCinema 影院对象
     * @return
     */
    public static String getBPointX(JSONObject jCinema) throws Exception {
        if (jCinema == null)
            return "";
        // The stored key is lowercase "bpointX", while the getter is named getBPointX. Renaming
        // the getter must not change the key.
        return jCinema.optString("bpointX");
    }

    /**
     * 获取百度纬度
     *
     * @param jCinema 影院对象
     * @return
     */
    public static String getBPointY(JSONObject jCinema) throws Exception {
        if (jCinema == null)
            return "";
        return jCinema.optString("bpointY");
    }

    /**
     * 获取影院主要特征标签
     *
     * @param jCinema 影院对象
     * @return
     */
    public static String getGeneralMark(JSONObject jCinema) throws Exception {
        if (jCinema == null)
            return "";
        return jCinema.optString("generalMark");
    }

    /**
     * 获取影院特色特征标签
     *
     * @param jCinema 影院对象
     * @return
     */
    public static String getFeature(JSONObject jCinema) throws Exception {
        if (jCinema == null)
            return "";
        return jCinema.optString("feature");
    }

    /**
     * 获取影院交通
     *
     * @param jCinema 影院对象
     * @return
     */
    public static String getTransport(JSONObject jCinema) throws Exception {
        if (jCinema == null)
            return "";
        return jCinema.optString("transport");
    }

    /**
     * 获取影院乘车线路
     *
     * @param jCinema 影院对象
     * @return
     */
    public static String getLineName(JSONObject jCinema) throws Exception {
        // Unlike most getters here, a null object yields null rather than "". A non-null object
        // without the key still yields "".
        if (jCinema == null)
            return null;
        return jCinema.optString("lineName");
    }

    /**
     * 获取影院乘车站点名
     *
     * @param jCinema 影院对象
     * @return
     */
    public static String getStationName(JSONObject jCinema) throws Exception {
        if (jCinema == null)
            return "";
        return jCinema.optString("stationName");
    }

    /**
     * 获取影院乘车出口编号
     *
     * @param jCinema 影院对象
     * @return
     */
    public static String getExitNumber(JSONObject jCinema) throws Exception {
        if (jCinema == null)
            return "";
        return jCinema.optString("exitNumber");
    }

    /**
     * 获取影院主要简介
     *
     * @param jCinema 影院对象
     * @return
     */
    public static String getContent(JSONObject jCinema) throws Exception {
        if (jCinema == null)
            return "";
        return jCinema.optString("content");
    }

    /**
     * 获取logoFileId
     *
     * @param jCinema 影院对象
     * @return
     */
    public static String getLogoFileId(JSONObject jCinema) throws Exception {
        // Same null rule as getLineName: a null object gives null, and a missing key gives "".
        if (jCinema == null)
            return null;
        return jCinema.optString("logoFileId");
    }
}

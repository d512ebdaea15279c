package net.taltevan.isone.modules.movie.tools;

import org.json.JSONObject;

/**
 * 影厅信息的工具类
 */
public class CinemaRoomInfoUtil {

    /**
     * 获取影厅id
     *
     * @param jRoom 影厅对象
     * @return
     */
    public static String getId(JSONObject jRoom) throws Exception {
        // Every getter gives "" both for a null object and for a missing key, so the result is
        // never null.
        if (jRoom == null)
            return "";
        return jRoom.optString("id");
    }

    /**
     * 获取电影院id
     *
     * @param jRoom 影厅对象
     * @return
     */
    public static String getCinemaId(JSONObject jRoom) throws Exception {
        // A missing cinemaId comes back as "" and is still used for the cinema lookup in
        // CinemaRoomAddHelper.
        if (jRoom == null)
            return "";
        return jRoom.optString("cinemaId");
    }

    /**
     * 获取商户id
     *
     * @param jRoom 影厅对象
     * @return
     */
    public static String getMerchantId(JSONObject jRoom) throws Exception {
        if (jRoom == null)
            return "";
        return jRoom.optString("merchantId");
    }

    /**
     * 获取影厅编号
     *
     * @param jRoom 影厅对象
     * @return
     */
    public static String getRoomCode(JSONObject jRoom) throws Exception {
        if (jRoom == null)
            return "";
        // An empty room code is returned as "" and still goes to the duplicate lookup.
        return jRoom.optString("roomCode");
    }

    /**
     * 获取影厅名称
     *
     * @param jRoom 影厅对象
     * @return
     */
    public static String getName(JSONObject jRoom) throws Exception {
        if (jRoom == null)
            return "";
        return jRoom.optString("name");
    }

    /**
     * 获取影厅简介
     *
     * @param jRoom 影厅对象
     * @return
     */
    public static String getContent(JSONObject jRoom) throws Exception {
        if (jRoom == null)
            return "";
        return jRoom.optString("content");
    }

    /**
     * 获取屏幕类型
     *
     * @param jRoom 影厅对象
     * @return
     */
    public static String getScreenType(JSONObject jRoom) throws Exception {
        if (jRoom == null)
            return "";
        return jRoom.optString("screenType");
    }

    /**
     * 获取放映系统类型
     *
     * @param jRoom 影厅对象
     * @return
     */
    public static String getImageSystem(JSONObject jRoom) throws Exception {
        if (jRoom == null)
            return "";
        return jRoom.optString("imageSystem");
    }
}

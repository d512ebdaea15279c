/*
 * Provides helpers over cinema objects. They test the deletion flag, fetch a cinema's comment log
 * through the cinema service, read its publish state, and decide whether it may be shown.
 * isCanPublish depends on getPublishState, so a null cinema reads as state "0" and is not
 * publishable.
 */
package net.taltevan.isone.modules.movie.tools;

import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Cinema的工具类
 */
public class CinemaUtil {

    /**
     * 判断影院是否为删除状态
     *
     * @param jCinema Cinema对象
     * @return
     */
    public static boolean isDelete(JSONObject jCinema) {
        // A null cinema counts as deleted. A missing "deleteLog" or "isDeleted" means not deleted.
        if (jCinema == null)
            return true;

        JSONObject jDeleteLog = jCinema.optJSONObject("deleteLog");
        if (jDeleteLog == null)
            return false;
        return jDeleteLog.optBoolean("isDeleted");

    }

    /**
     * 获取影院评论记录
     *
     * @param id 影院id
     * @return
     */
    public static JSONObject getCommentLog(String id) {
        // Any exception from the service is printed and turned into null, so callers cannot tell a
        // failed lookup from a missing cinema or a missing "commentLog".
        try {
            JSONObject jObj = IsoneModulesEngine.cinemaService.getCinema(id);
            if (jObj == null) {
                return null;
            }
            return jObj.optJSONObject("commentLog");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 根据影院对象获取影院发布状态
     *
     * @param jCinema 影院对象
     * @return
     */
    public static String getPublishState(JSONObject jCinema) {
        // A null cinema yields "0", while a cinema without the key yields an empty string from
        // optString.
        if (jCinema == null) {
            return "0";
        }
        return jCinema.optString("publishState");
    }

    /**
     * 判断影院是否可以正常展示
     *
     * @param jCinema 影院对象
     * @return
     */
    public static boolean isCanPublish(JSONObject jCinema) {
        String publishState = CinemaUtil.getPublishState(jCinema);
        // Only the exact string "1" counts as publishable; blank, "0" or any other value returns
        // false.
        if (StringUtils.isNotBlank(publishState) && publishState.equals("1")) {
            return true;
        }
        return false;
    }
}

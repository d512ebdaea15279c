/*
 * Validates a request to add an arrange and then creates it. The public addArrange checks these in
 * order: the info object exists, it has an arrange code, the merchant has no arrange with that
 * code, and the cinema, room and movie it names exist. At the first failed check it returns a JSON
 * result with a code from "10" to "15" and a message. When every check passes, the private
 * overload builds and stores the record, and the result carries code "0" and the new arrange id.
 */
package net.taltevan.isone.modules.movie.tools;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneMovieEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 添加排期帮助类
 */
public class ArrangeAddHelper {

    public static JSONObject addArrange(JSONObject jArrangeInfo, String merchantId, String userId,
                                        JSONObject jConfig) throws Exception {

        JSONObject jResult = new JSONObject();

        if (jArrangeInfo == null) {
            jResult.put("code", "10");
            jResult.put("msg", "排期信息对象为空");
            return jResult;
        }

        String arrangeCode = ArrangeInfoUtil.getArrangeCode(jArrangeInfo);
        if (StringUtils.isBlank(arrangeCode)) {
            jResult.put("code", "11");
            jResult.put("msg", "排期编码为空");
            return jResult;
        }

        // Uniqueness is per merchant: any non-blank id found for this code means a duplicate and
        // stops the add.
        String arrangeId = IsoneMovieEngine.code2CinemaService.getArrangeIdByArrangeCode(merchantId, arrangeCode);
        if (StringUtils.isNotBlank(arrangeId)) {
            jResult.put("code", "12");
            jResult.put("msg", "相同排期编码的排期已经存在");
            return jResult;
        }

        String cinemaId = ArrangeInfoUtil.getCinemaId(jArrangeInfo);
        // ArrangeInfoUtil returns an empty string for a missing field, so getCinema receives ""
        // rather than null when cinemaId is absent.
        JSONObject jCinema = IsoneModulesEngine.cinemaService.getCinema(cinemaId);
        if (jCinema == null) {
            jResult.put("code", "13");
            jResult.put("msg", "影院不存在");
            return jResult;
        }

        String roomId = ArrangeInfoUtil.getRoomId(jArrangeInfo);
        JSONObject jRoom = IsoneMovieEngine.cinemaRoomService.getRoom(roomId);
        if (jRoom == null) {
            jResult.put("code", "14");
            jResult.put("msg", "影厅不存在");
            return jResult;
        }

        String movieId = ArrangeInfoUtil.getMovieId(jArrangeInfo);
        JSONObject jMovie = IsoneModulesEngine.movieService.getMovie(movieId);
        if (jMovie == null) {
            jResult.put("code", "15");
            jResult.put("msg", "电影不存在");
            return jResult;
        }

        // The private overload re-reads the same fields from jArrangeInfo, so the stored values
        // are the ones just validated.
        arrangeId = addArrange(jArrangeInfo, merchantId, userId);
        jResult.put("code", "0");
        jResult.put("msg", "添加成功");
        jResult.put("arrangeId", arrangeId);
        return jResult;
    }

    /**
     * The stored record holds only the listed request fields plus merchantId, and any other
     * request keys are dropped. The id that movieArrangeService returns is passed back unchanged.
     */
    private static String addArrange(JSONObject jArrangeInfo, String merchantId, String userId) throws Exception {
        JSONObject jArrange = new JSONObject();
        jArrange.put("arrangeCode", ArrangeInfoUtil.getArrangeCode(jArrangeInfo));
        jArrange.put("cinemaId", ArrangeInfoUtil.getCinemaId(jArrangeInfo));
        jArrange.put("movieId", ArrangeInfoUtil.getMovieId(jArrangeInfo));
        jArrange.put("roomId", ArrangeInfoUtil.getRoomId(jArrangeInfo));
        jArrange.put("playDate", ArrangeInfoUtil.getPlayDate(jArrangeInfo));
        jArrange.put("playTime", ArrangeInfoUtil.getPlayTime(jArrangeInfo));
        jArrange.put("merchantId", merchantId);
        return IsoneModulesEngine.movieArrangeService.addArrange(jArrange, merchantId, userId);
    }
}

/*
 * Checks a request to add a screening room and, if it passes, stores a new room through the room
 * service. The result "code" is "10" for a null input, "11" for a blank name, "12" when the
 * merchant already has a room with that room code, "13" when the referenced cinema is not found,
 * and "0" with the new "roomId" on success. The checks run in this order and stop at the first
 * failure, so the duplicate-code check runs even when the cinema does not exist. Service
 * exceptions propagate to the caller.
 */
package net.taltevan.isone.modules.movie.tools;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneMovieEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * <pre>
 * 影厅添加操作的封装
 * 使用场景：与用户交互的接口
 *
 * </pre>
 */
public class CinemaRoomAddHelper {

    /**
     * 添加影厅
     *
     * @param jRoomInfo 为cinemaRoom结构
     */
    public static JSONObject addRoom(JSONObject jRoomInfo, String merchantId, String userId, JSONObject jConfig) throws Exception {
        JSONObject jResult = new JSONObject();
        //验证影厅信息对象是否为空
        if (null == jRoomInfo) {
            jResult.put("code", "10");
            jResult.put("msg", "影厅信息对象为空");
            return jResult;
        }

        //1.1 验证影厅名称是否为空
        String name = CinemaRoomInfoUtil.getName(jRoomInfo);
        if (StringUtils.isBlank(name)) {
            jResult.put("code", "11");
            jResult.put("msg", "影厅名称为空");
            return jResult;
        }

        //1.2 验证影厅编码是否已经存在
        String roomCode = CinemaRoomInfoUtil.getRoomCode(jRoomInfo);
        String roomId = IsoneMovieEngine.code2CinemaService.getRoomIdByRoomCode(merchantId, roomCode);
        if (StringUtils.isNotBlank(roomId)) {
            jResult.put("code", "12");
            jResult.put("msg", "相同影厅编码的影厅已经存在");
            return jResult;
        }

        //1.3 验证影院是否存在
        String cinemaId = CinemaRoomInfoUtil.getCinemaId(jRoomInfo);
        // cinemaId is an empty string when the input has no "cinemaId" key, and only a null return
        // from getCinema rejects the request.
        JSONObject jCinema = IsoneModulesEngine.cinemaService.getCinema(cinemaId);
        if (null == jCinema) {
            jResult.put("code", "13");
            jResult.put("msg", "影院不存在");
            return jResult;
        }
        // The cinemaId checked above is the one stored, so the new room points at a cinema that
        // existed at check time.
        roomId = addRoom(jRoomInfo, cinemaId, merchantId, userId);
        jResult.put("code", "0");
        jResult.put("msg", "添加成功");
        jResult.put("roomId", roomId);
        return jResult;
    }

    /**
     * Sends only screenType, imageSystem, roomCode, name, cinemaId, content and merchantId;
     * missing input keys become empty strings. cinemaId and merchantId are sent in the record and
     * also as separate service arguments.
     */
    private static String addRoom(JSONObject jRoomInfo, String cinemaId, String merchantId, String userId) throws Exception {
        JSONObject jRoom = new JSONObject();
        jRoom.put("screenType", CinemaRoomInfoUtil.getScreenType(jRoomInfo));
        jRoom.put("imageSystem", CinemaRoomInfoUtil.getImageSystem(jRoomInfo));
        jRoom.put("roomCode", CinemaRoomInfoUtil.getRoomCode(jRoomInfo));
        jRoom.put("name", CinemaRoomInfoUtil.getName(jRoomInfo));
        jRoom.put("cinemaId", cinemaId);
        jRoom.put("content", CinemaRoomInfoUtil.getContent(jRoomInfo));
        jRoom.put("merchantId", merchantId);
        return IsoneMovieEngine.cinemaRoomService.addRoom(jRoom, merchantId, cinemaId, userId);
    }
}

/*
 * Maps a merchant's external cinema, room and arrange codes to internal ids, storing each mapping
 * as a small JSON string in the pigeon engine's flex object store under a key built from merchant
 * and code. Each of the three kinds follows the same path: a key builder, a lookup that returns
 * the parsed JSON object, a getter that reads the id field, a save that writes a fresh object, and
 * a reset that clears the key only when the stored id matches. All storage calls go through the
 * injected pigeon field, so setPigeon must run before any lookup, save or reset.
 */
package net.taltevan.isone.modules.movie.impl;

import net.taltevan.isone.modules.movie.ICode2CinemaService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalCode2CinemaService implements ICode2CinemaService {


    /**
     * Engine injected by setPigeon; until then it is null and every method except the key builders
     * would throw a NullPointerException on reaching storage.
     */
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Builds the key as merchant, code and a type suffix joined by underscores, e.g. merchant "m1"
     * and code "C9" give "m1_C9_CinemaCode2CinemaId"; the suffix keeps cinema, room and arrange
     * keys for the same code apart.
     */
    public String getCinemaCode2CinemaIdKey(String merchantId, String cinemaCode) throws Exception {
        return merchantId + "_" + cinemaCode + "_CinemaCode2CinemaId";
    }

    @Override
    public String getCinemaIdByCinemaCode(String merchantId, String cinemaCode) throws Exception {
        JSONObject jObj = getCinemaCode2CinemaIdObject(merchantId, cinemaCode);
        if (jObj == null) return null;
        // optString returns an empty string when the stored object has no cinemaId, so callers get
        // "" rather than null in that case.
        return jObj.optString("cinemaId");
    }

    public JSONObject getCinemaCode2CinemaIdObject(String merchantId, String cinemaCode) throws Exception {
        // Blank inputs short-circuit to null without touching storage.
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(cinemaCode)) return null;
        String id = getCinemaCode2CinemaIdKey(merchantId, cinemaCode);
        return getObject(id);
    }

    @Override
    public void saveCinemaCode2CinemaId(String merchantId, String cinemaId, String cinemaCode) throws Exception {

        // Any blank argument makes the save a silent no-op rather than an error.
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(cinemaId) || StringUtils.isBlank(cinemaCode)) return;

        String id = getCinemaCode2CinemaIdKey(merchantId, cinemaCode);
        JSONObject obj = new JSONObject();
        obj.put("cinemaId", cinemaId);

        // Overwrites whatever was stored under the key, so the last save for a merchant and code
        // wins.
        pigeon.getFlexObjectFactory().saveContent(id, obj.toString());
    }

    @Override
    public void resetCinemaCode2CinemaId(String merchantId, String cinemaId, String cinemaCode) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(cinemaId) || StringUtils.isBlank(cinemaCode)) return;

        JSONObject jObject = getCinemaCode2CinemaIdObject(merchantId, cinemaCode);
        if (jObject == null) return;

        String curCinemaId = jObject.optString("cinemaId");
        // Clears only when the stored id matches, so a reset for an id that a newer save has
        // replaced leaves the newer mapping in place; a stored object lacking cinemaId gives ""
        // here and never matches, since cinemaId already passed the blank check.
        if (curCinemaId.equals(cinemaId)) {
            String id = getCinemaCode2CinemaIdKey(merchantId, cinemaCode);
            pigeon.getFlexObjectFactory().saveContent(id, null);
        }

    }

    /**
     * Same key scheme as the cinema key, with the RoomCode2RoomId suffix, e.g.
     * "m1_R2_RoomCode2RoomId".
     */
    public String getRoomCode2RoomIdKey(String merchantId, String roomCode) throws Exception {
        return merchantId + "_" + roomCode + "_RoomCode2RoomId";
    }

    @Override
    public String getRoomIdByRoomCode(String merchantId, String roomCode) throws Exception {
        JSONObject jObj = getRoomCode2RoomIdObject(merchantId, roomCode);
        if (jObj == null) return null;
        return jObj.optString("roomId");
    }


    public JSONObject getRoomCode2RoomIdObject(String merchantId, String roomCode) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(roomCode)) return null;
        String id = getRoomCode2RoomIdKey(merchantId, roomCode);
        return getObject(id);
    }

    @Override
    public void saveRoomCode2RoomId(String merchantId, String roomId, String roomCode) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(roomId) || StringUtils.isBlank(roomCode)) return;

        String id = getRoomCode2RoomIdKey(merchantId, roomCode);
        JSONObject obj = new JSONObject();
        obj.put("roomId", roomId);
        pigeon.getFlexObjectFactory().saveContent(id, obj.toString());
    }

    @Override
    public void resetRoomCode2RoomId(String merchantId, String roomId, String roomCode) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(roomId) || StringUtils.isBlank(roomCode)) return;

        JSONObject jObject = getRoomCode2RoomIdObject(merchantId, roomCode);
        if (jObject == null) return;

        String curRoomId = jObject.optString("roomId");
        // Same compare-then-clear rule as the cinema reset, applied to the roomId field.
        if (curRoomId.equals(roomId)) {
            String id = getRoomCode2RoomIdKey(merchantId, roomCode);
            pigeon.getFlexObjectFactory().saveContent(id, null);
        }

    }

    /**
     * Arrange keys use the ArrangeCode2ArrangeId suffix, e.g. "m1_A3_ArrangeCode2ArrangeId".
     */
    public String getArrangeCode2ArrangeIdKey(String merchantId, String arrangeCode) throws Exception {
        return merchantId + "_" + arrangeCode + "_ArrangeCode2ArrangeId";
    }

    @Override
    public String getArrangeIdByArrangeCode(String merchantId, String arrangeCode) throws Exception {
        JSONObject jObj = getArrangeCode2ArrangeIdObject(merchantId, arrangeCode);
        if (jObj == null) return null;
        return jObj.optString("arrangeId");
    }


    public JSONObject getArrangeCode2ArrangeIdObject(String merchantId, String arrangeCode) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(arrangeCode)) return null;
        String id = getArrangeCode2ArrangeIdKey(merchantId, arrangeCode);
        return getObject(id);
    }

    @Override
    public void saveArrangeCode2ArrangeId(String merchantId, String arrangeId, String arrangeCode) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(arrangeId) || StringUtils.isBlank(arrangeCode)) return;

        String id = getArrangeCode2ArrangeIdKey(merchantId, arrangeCode);
        JSONObject obj = new JSONObject();
        obj.put("arrangeId", arrangeId);
        pigeon.getFlexObjectFactory().saveContent(id, obj.toString());
    }

    @Override
    public void resetArrangeCode2ArrangeId(String merchantId, String arrangeId, String arrangeCode) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(arrangeId) || StringUtils.isBlank(arrangeCode)) return;

        JSONObject jObject = getArrangeCode2ArrangeIdObject(merchantId, arrangeCode);
        if (jObject == null) return;

        String curArrangeId = jObject.optString("arrangeId");
        if (curArrangeId.equals(arrangeId)) {
            String id = getArrangeCode2ArrangeIdKey(merchantId, arrangeCode);
            pigeon.getFlexObjectFactory().saveContent(id, null);
        }
    }


    /**
     * Reads the raw content for the key and parses it; blank content means no mapping and yields
     * null, while non-blank text that is not valid JSON makes the JSONObject constructor throw,
     * and that exception reaches the caller.
     */
    private JSONObject getObject(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }
}

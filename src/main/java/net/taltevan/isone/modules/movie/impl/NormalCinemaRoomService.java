/*
 * Stores cinema rooms as JSON text in the pigeon flex object store under generated ids. Each room
 * is also kept in a sorted list for its merchant and cinema, with entries keyed by position and
 * creation time. addRoom saves the object, records the room-code mapping through
 * IsoneMovieEngine.code2CinemaService, and then lists the room. deleteRoom unlists the room and
 * saves a deleteLog, so getRoom with the delete check returns null. ObjectPosUtil holds each
 * room's current list key, and add2ListByPos, updatePos and deleteFromList change that record
 * together with the list so a later delete can find the exact entry. Seat layouts sit beside each
 * room under a derived id.
 */
package net.taltevan.isone.modules.movie.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneMovieEngine;
import net.taltevan.isone.modules.common.ObjectPosUtil;
import net.taltevan.isone.modules.movie.ICinemaRoomService;
import net.taltevan.isone.modules.movie.tools.CinemaRoomUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalCinemaRoomService implements ICinemaRoomService {
    IPigeonEngine pigeon;
    /**
     * Lock taken per room id around position changes so the recorded key and the list entry change
     * together.
     */
    IResourceLock locker;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public void setLocker(IResourceLock locker) {
        this.locker = locker;
    }

    /*
    重要 :
    1 key相关的index 与objectId相关的index 需要同步
    保存数据方面: 保存 objectId---保存对象数据  同时保存 key---objectId   对于编码转换 保存映射关系
    读取数据方面: key--objectId---数据

     */
    @Override
    public String addRoom(JSONObject jRoom, String merchantId, String cinemaId, String userId) throws Exception {
        // Ids are "cinemaRoom_" plus the generator value; the puts below overwrite any id,
        // merchantId, cinemaId or audit fields the caller put in jRoom.
        String id = getNewId();
        jRoom.put("id", id);
        jRoom.put("merchantId", merchantId);
        jRoom.put("cinemaId", cinemaId);
        long currentTime = System.currentTimeMillis();
        jRoom.put("createUserId", userId);
        jRoom.put("createTime", String.valueOf(currentTime));
        jRoom.put("lastModifyUserId", userId);
        jRoom.put("lastModifyTime", String.valueOf(currentTime));
        // Must be saved before add2ListByPos, which reads the room back with getRoom to get
        // createTime; otherwise getRoom returns null and the room is never listed.
        pigeon.getFlexObjectFactory().saveContent(id, jRoom.toString());
        //保存roomCode2RoomId的映射
        String roomCode = jRoom.optString("roomCode");
        // addRoom writes the roomCode-to-id mapping. updateRoom writes it again when roomCode
        // changes.
        if (StringUtils.isNotBlank(roomCode)) {
            IsoneMovieEngine.code2CinemaService.saveRoomCode2RoomId(merchantId, id, roomCode);
        }
        //维持排序列表
        add2ListByPos(id, getPos(id, cinemaId, merchantId), cinemaId, merchantId);
        return id;
    }

    @Override
    public void deleteRoom(String roomId, String merchantId, String cinemaId, String userId) throws Exception {
        // getRoom checks the delete state, so a missing or already deleted room returns here
        // without touching the list or writing again.
        JSONObject jObj = getRoom(roomId);
        if (jObj == null) {
            return;
        }
        deleteFromList(roomId, cinemaId, merchantId);
        // The room object is kept and only gains a deleteLog, so getRoom(id, false) can still read
        // it.
        updateDeleteState(jObj, true, userId);
    }

    /**
     * Replaces any earlier deleteLog as a whole; passing false writes the flag but does not put
     * the room back in the list.
     */
    public void updateDeleteState(JSONObject jRoom, boolean isDeleted, String userId) throws Exception {
        if (jRoom == null) {
            return;
        }
        String id = jRoom.optString("id");
        JSONObject jDeleteLog = new JSONObject();
        jDeleteLog.put("isDeleted", isDeleted);
        jDeleteLog.put("deleteUserId", userId);
        jDeleteLog.put("deleteTime", String.valueOf(System.currentTimeMillis()));

        jRoom.put("deleteLog", jDeleteLog);
        pigeon.getFlexObjectFactory().saveContent(id, jRoom.toString());
    }
    @Override
    public void updateRoom(JSONObject jRoom, String userId) throws Exception {
        String id = jRoom.optString("id");
        // Read without the delete check and before the save below overwrites it, so the old
        // roomCode is available even for a deleted room.
        JSONObject jOld = getRoom(id, false);
        long currentTime = System.currentTimeMillis();
        jRoom.put("lastModifyUserId", userId);
        jRoom.put("lastModifyTime", String.valueOf(currentTime));
        pigeon.getFlexObjectFactory().saveContent(id, jRoom.toString());
        String roomCode = jRoom.optString("roomCode");
        // optString gives "" for a missing key, so equals never sees null; with no old object and
        // no new code, nothing is rewritten.
        String oldRoomCode = jOld == null ? "" : jOld.optString("roomCode");
        // Mapping is rewritten only on change, e.g. "A1" to "A2" resets A1 and saves A2; list
        // position is not touched by an update.
        if (!roomCode.equals(oldRoomCode)) {
            IsoneMovieEngine.code2CinemaService.resetRoomCode2RoomId(jRoom.optString("merchantId"), id, oldRoomCode);
            IsoneMovieEngine.code2CinemaService.saveRoomCode2RoomId(jRoom.optString("merchantId"), id, roomCode);
        }
    }

    @Override
    public JSONObject getRoom(String roomId) throws Exception {
        return getRoom(roomId, true);
    }

    @Override
    public JSONObject getRoom(String roomId, boolean checkDeletedState) throws Exception {
        if (StringUtils.isBlank(roomId)) {
            return null;
        }
        String s = pigeon.getFlexObjectFactory().getContent(roomId);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        JSONObject jRoom = new JSONObject(s);
        if (checkDeletedState && CinemaRoomUtil.isDelete(jRoom)) {
            return null;
        }
        return jRoom;
    }

    @Override
    public void add2List(String roomId, String cinemaId, String merchantId) {
        // Failures are printed and swallowed; addRoom lists through add2ListByPos so its failures
        // propagate.
        try {
            int pos = getPos(roomId, cinemaId, merchantId);
            add2ListByPos(roomId, pos, cinemaId, merchantId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void deleteFromList(String roomId, String cinemaId, String merchantId) throws Exception {
        try {
            String listKey = ObjectPosUtil.getObjectKey(roomId, cinemaId, merchantId);
            if (StringUtils.isBlank(listKey)) {
                return;
            }
            SortListObject sobj = new SortListObject();
            sobj.setObjid(roomId);
            sobj.setKey(listKey);

            ISortList list = getList(merchantId, cinemaId);
            list.delete(sobj);

            // Clearing the recorded key keeps it from pointing at a list entry that is gone.
            ObjectPosUtil.updatePos(roomId, cinemaId, merchantId, null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    @Override
    public int getPos(String roomId, String cinemaId, String merchantId) throws Exception {
        return ObjectPosUtil.getObjectPos(roomId, cinemaId, merchantId);
    }

    @Override
    public void updatePos(String roomId, int pos, String cinemaId, String merchantId) throws Exception {
        locker.Lock(roomId);
        try {
            JSONObject jRoom = getRoom(roomId);
            if (jRoom == null) {
                return;
            }
            String newKey = getPosKeyRevertTime(pos, jRoom.optLong("createTime"));
            SortListObject newObj = new SortListObject();
            newObj.setKey(newKey);
            newObj.setObjid(roomId);

            // Read before updatePos on the next line overwrites it; otherwise the old list entry
            // could not be located for removal.
            String oldKey = ObjectPosUtil.getObjectKey(roomId, cinemaId, merchantId);
            ObjectPosUtil.updatePos(roomId, cinemaId, merchantId, newKey);

            ISortList list = getList(merchantId, cinemaId);
            if (StringUtils.isNotBlank(oldKey)) {
                SortListObject oldObj = new SortListObject();
                oldObj.setKey(oldKey);
                oldObj.setObjid(roomId);
                list.delete(oldObj);
            }
            list.add(newObj);
        } finally {
            locker.Unlock(roomId);
        }
    }

    /**
     * Unlike updatePos, writes only the new key and adds the entry without deleting any earlier
     * one.
     */
    public void add2ListByPos(String id, int pos, String cinemaId, String merchantId) throws Exception {
        locker.Lock(id);
        try {
            JSONObject jRoom = getRoom(id);
            if (jRoom == null) {
                return;
            }
            String key = getPosKeyRevertTime(pos, jRoom.optLong("createTime"));
            ObjectPosUtil.updatePos(id, cinemaId, merchantId, key);

            ISortList list = getList(merchantId, cinemaId);
            SortListObject sobj = new SortListObject();
            sobj.setKey(key);
            sobj.setObjid(id);
            list.add(sobj);
        } finally {
            locker.Unlock(id);
        }
    }



    private String getPosKeyRevertTime(int pos, long dateTime) throws Exception {
        // Key is pos padded to width 5, "_", then creation time in seconds at width 11; e.g.
        // createTime 1700000000123 ms gives 1700000000 s. The position part leads the key.
        return CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(dateTime / 1000, 11);
    }

    @Override
    public ISortList getList(String merchantId, String cinemaId) throws Exception {
        // E.g. merchant "m1" and cinema "c9" give "m1_c9_CinemaRooms".
        String listName = merchantId + "_" + cinemaId + "_CinemaRooms";
        return pigeon.getListFactory().getList(listName, true);
    }

    public String getNewId() throws Exception {
        return "cinemaRoom_" + pigeon.getIdGenerator().getId("CinemaRoom");
    }

    public String getRoomSeatId(String roomId) throws Exception {
        // E.g. "cinemaRoom_12" gives "cinemaRoom_12_seatLayout".
        return roomId + "_seatLayout";
    }

    @Override
    public void setRoomSeatLayout(String roomId, String merchantId, JSONObject jSeatLayout) throws Exception {
        // A null layout is ignored; clearing a layout goes through deleteRoomSeatLayout.
        if (jSeatLayout == null) {
            return;
        }
        String id = getRoomSeatId(roomId);
        jSeatLayout.put("id", id);
        jSeatLayout.put("merchantId", merchantId);
        pigeon.getFlexObjectFactory().saveContent(id, jSeatLayout.toString());
    }

    @Override
    public void deleteRoomSeatLayout(String roomId, String merchantId) throws Exception {
        if (StringUtils.isBlank(roomId)) {
            return;
        }
        String id = getRoomSeatId(roomId);
        // Clears the layout by saving null content under the layout id.
        pigeon.getFlexObjectFactory().saveContent(id, null);
    }

    @Override
    public JSONObject getRoomSeatLayout(String roomId) throws Exception {
        String id = getRoomSeatId(roomId);
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (sortList.size() == 0) {
            return result;
        }
        List<String> objIds = Util.getIds(sortList);
        List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);

        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }
            JSONObject jRoom = new JSONObject(s);
            if (!CinemaRoomUtil.isDelete(jRoom)) {
                result.add(jRoom);
            }
        }
        return result;
    }
}

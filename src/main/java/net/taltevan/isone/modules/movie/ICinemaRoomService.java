/*
 * Declares the operations on cinema rooms: creating, updating, reading and removing a room held as
 * a JSONObject, keeping room ids in an ordered list per cinema and merchant, and storing seat
 * layouts per room by media type. The list methods each take a cinema id and a merchant id, and
 * callers pass the same pair to add2List, getPos, updatePos, deleteFromList and getList to reach
 * one list. getListData takes SortListObject entries and returns room JSON, either full or simple
 * as isSimple selects.
 */
package net.taltevan.isone.modules.movie;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface ICinemaRoomService {
    public String addRoom(JSONObject CinemaRoom, String cinemaId, String merchantId, String cUserId) throws Exception;

    public void deleteRoom(String cinemaRoomId, String cinemaId, String merchantId, String cUserId) throws Exception;

    public void updateRoom(JSONObject CinemaRoom, String cUserId) throws Exception;

    public JSONObject getRoom(String cinemaRoomId) throws Exception;

    public JSONObject getRoom(String cinemaRoomId, boolean isSimple) throws Exception;

    public void add2List(String cinemaId, String merchantId, String cinemaRoomId);

    public void deleteFromList(String cinemaRoomId, String cinemaId, String merchantId) throws Exception;

    public int getPos(String cinemaRoomId, String cinemaId, String merchantId) throws Exception;

    public void updatePos(String cinemaRoomId, int pos, String cinemaId, String merchantId) throws Exception;

    public ISortList getList(String cinemaId, String merchantId) throws Exception;

    public void setRoomSeatLayout(String cinemaRoomId, String mediaType, JSONObject seatLayoutMap) throws Exception;

    public void deleteRoomSeatLayout(String cinemaRoomId, String mediaType) throws Exception;

    public JSONObject getRoomSeatLayout(String cinemaRoomId) throws Exception;

    public List<JSONObject> getListData(List<SortListObject> list, boolean isSimple) throws Exception;
}

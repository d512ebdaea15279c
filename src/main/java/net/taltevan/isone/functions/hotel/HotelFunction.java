/*
 * Static helpers that read hotels, rooms and parameter lookups through the shared
 * IsoneModulesEngine services and shape hotel lists into page models. Lookups by id return null
 * for a blank id before the service is called. Each paging method fetches the sorted hotel list
 * for a column and merchant, computes count and pageCount, takes one slice with getRange, expands
 * it to JSON with getListData, and stores lists, mid, count, page and pageCount in a
 * ConcurrentHashMapExt. On an exception a paging method prints the trace and returns whatever the
 * model holds so far. Each name lookup loads a parameter object by its code and maps a key to its
 * name through HotelUtil.paramsKey2Name.
 */
package net.taltevan.isone.functions.hotel;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.hotel.HotelUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class HotelFunction {

    public static JSONObject getHotel(String id) throws Exception {
        if (StringUtils.isBlank(id)) return null;
        return IsoneModulesEngine.hotelService.getHotel(id);
    }

    public static JSONObject getRoom(String id) throws Exception {
        if (StringUtils.isBlank(id)) return null;
        return IsoneModulesEngine.hotelService.getRoom(id);
    }

    /**
     * Both the hotel id and the version id must be non-blank; the version id goes to the
     * two-argument getHotel of the service.
     */
    public static JSONObject getHotelVersion(String id, String vid) throws Exception {
        if (StringUtils.isBlank(id) || StringUtils.isBlank(vid))
            return null;
        return IsoneModulesEngine.hotelService.getHotel(id, vid);
    }

    /**
     * Fixed to the first page: start is 0 and page is reported as 1 whatever the list holds.
     */
    public static ConcurrentHashMapExt getHotelListByPage(String columnId, String merchantId, int number) {
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {

            // An empty merchant id falls back to "head_merchant", and that fallback is what the
            // model returns under "mid".
            if (StringUtils.isEmpty(merchantId))
                merchantId = "head_merchant";

            ISortList isortList = IsoneModulesEngine.hotelService.getHotelList(columnId, merchantId);

            int count = (int) isortList.getSize();
            // Ceiling division: count 23 with number 10 gives (23 + 9) / 10 = 3 pages. A number of
            // 0 throws ArithmeticException here, which the catch swallows, so the model comes back
            // empty.
            int pageCount = (count + number - 1) / number;
            int start = 0;
            long last;
            if (start + number > count)
                last = count;
            else
                last = start + number;
            // getRange takes a start and a length, not an end index, so the clamped end is turned
            // into a length: count 7, number 10 gives last 7 and length 7.
            last = last - start;
            List<SortListObject> list = isortList.getRange(start, (int) last);
            List<JSONObject> result = IsoneModulesEngine.hotelService.getListData(list, false);
            model.put("lists", result);
            model.put("mid", merchantId);
            model.put("count", count);
            model.put("page", 1);
            model.put("pageCount", pageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * 分页
     */
    public static ConcurrentHashMapExt getHotelListByPage(String columnId, String merchantId, int page, int number) {
        ConcurrentHashMapExt model = new ConcurrentHashMapExt();
        try {

            if (StringUtils.isEmpty(merchantId))
                merchantId = "head_merchant";

            ISortList isortList = IsoneModulesEngine.hotelService.getHotelList(columnId, merchantId);

            int count = (int) isortList.getSize();
            int pageCount = (count + number - 1) / number;
            // page is 1-based: page 1 starts at 0 and page 3 with number 10 starts at 20.
            int start = (page - 1) * number;
            long last;
            if (start + number > count)
                last = count;
            else
                last = start + number;
            // Worked case: count 23, number 10, page 3 gives start 20, end clamped to 23, so
            // getRange(20, 3) fetches the last three hotels.
            last = last - start;
            List<SortListObject> list = isortList.getRange(start, (int) last);
            List<JSONObject> result = IsoneModulesEngine.hotelService.getListData(list, false);
            model.put("lists", result);
            model.put("mid", merchantId);
            model.put("count", count);
            model.put("page", page);
            model.put("pageCount", pageCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }


    /**
     * Rooms are read without version data, and each room's "name" is overwritten with the display
     * name of its roomType key from the c_h_1003 set, the same set getRoomTypeName uses. The set
     * is loaded once, before the loop.
     */
    public static List<JSONObject> getAllRoomOfHotel(String hotelId) throws Exception {
        ISortList iList = IsoneModulesEngine.hotelService.getRoomList(hotelId);
        JSONObject jTypes = IsoneModulesEngine.hotelParamService.getParamsObject("c_h_1003");
        List<SortListObject> list = iList.getRange(0, -1);
        List<JSONObject> roomList = IsoneModulesEngine.hotelService.getListDataNoVersion(list, false);
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject jRoom : roomList) {
            String typeKey = jRoom.optString("roomType");
            String typeName = HotelUtil.paramsKey2Name(typeKey, jTypes);
            // This put changes the JSON objects handed back by the service and replaces any "name"
            // they already carry.
            jRoom.put("name", typeName);
            result.add(jRoom);
        }
        return result;
    }

    public static List<JSONObject> getAllHotelLevel() throws Exception {
        return IsoneModulesEngine.hotelParamService.getParams("c_h_1002");
    }

    public static List<JSONObject> getAllHotelRoomType() throws Exception {
        return IsoneModulesEngine.hotelParamService.getParams("c_h_1001");
    }

    public static List<JSONObject> getAllRooms(String hotelId, String beginTime, String endTime) throws Exception {
        return IsoneModulesEngine.roomPlanService.getAllRooms(hotelId,beginTime,endTime);
    }

    /**
     * Reads the c_h_1002 set, which is the same set getAllHotelLevel returns as a list.
     */
    public static String getHotelLevelName(String levelKey) throws Exception {
        JSONObject jLevel = IsoneModulesEngine.hotelParamService.getParamsObject("c_h_1002");
        return HotelUtil.paramsKey2Name(levelKey, jLevel);
    }

    /**
     * Reads the c_h_1001 set, the same set that getAllHotelRoomType returns as a list.
     */
    public static String getHotelTypeName(String levelKey) throws Exception {
        JSONObject jType = IsoneModulesEngine.hotelParamService.getParamsObject("c_h_1001");
        return HotelUtil.paramsKey2Name(levelKey, jType);
    }

    public static String getRoomTypeName(String levelKey) throws Exception {
        JSONObject jType = IsoneModulesEngine.hotelParamService.getParamsObject("c_h_1003");
        return HotelUtil.paramsKey2Name(levelKey, jType);
    }

    /**
     * Wraps the text in paragraph tags and turns each "\n" into a paragraph break, so "a\nb"
     * becomes "<p>a</p><p>b</p>" and "" becomes "<p></p>". A "\r" stays in place, and null text
     * becomes "<p>null</p>" through string concatenation.
     */
    public static String n2p(String text) {
        text = "<p>" + text;
        return text.replaceAll("\n", "</p><p>") + "</p>";
    }

}

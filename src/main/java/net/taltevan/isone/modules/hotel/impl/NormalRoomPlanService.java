/*
 * Stores each room's daily rate plans as one JSON document per room in the pigeon flex object
 * store. Each document is keyed "roomplan_"+roomId and holds a "plans" object that maps yyyyMMdd
 * date strings to day plans. Add, update and delete load the document, change its plans map in
 * place, save the whole document back, then queue the hotel for reindexing. Read paths turn a stay
 * range into date keys with getSearchDates and price each night from price_member. Some lookups go
 * through IsoneModulesEngine.roomPlanService rather than this instance, and room lists come from
 * IsoneModulesEngine.hotelService.
 */
package net.taltevan.isone.modules.hotel.impl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.hotel.IRoomPlanService;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalRoomPlanService implements IRoomPlanService {
    /**
     * Injected through setPigeon; every read and save goes through its flex object factory, so it
     * must be set before any other method is called.
     */
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * The store key scheme, e.g. room "r1" becomes "roomplan_r1"; every read and save uses it, so
     * changing the format would stop existing documents from being found.
     */
    public String getRoomPlanId(String roomId) throws Exception {
        return "roomplan_" + roomId;
    }

    /**
     * Keeps input order and duplicates, one key per room id.
     */
    public List<String> getRoomPlanIds(List<String> roomIds) throws Exception {
        List<String> ids = new ArrayList<String>();
        for (String id : roomIds){
            id = getRoomPlanId(id);
            ids.add(id);
        }
        return ids;
    }

    /**
     * Overwrites the whole stored document with no merge, so callers pass the full document they
     * loaded and changed.
     */
    private void saveRoomPlan(String roomId,JSONObject jRoomPlan) throws Exception{
        String id = getRoomPlanId(roomId);
        pigeon.getFlexObjectFactory().saveContent(id,jRoomPlan.toString());
    }

    /**
     * Writes one day plan for each 24-hour step from beginTime to endTime inclusive; with endTime
     * two days after beginTime, three entries are written. Entries for other dates stay, and an
     * entry for the same date is replaced.
     */
    public void addRoomPlan(String hotelId,String roomId,String userId,JSONObject jPlan) throws Exception{
        long beginTime = jPlan.optLong("beginTime");
        long endTime = jPlan.optLong("endTime");
        long planTime = beginTime;
        long oneDayTime = 24*60*60*1000;
        // A missing or zero beginTime is rejected, while a missing endTime means a single day.
        if (beginTime == 0){
            throw new NullPointerException();
        }
        if (endTime == 0){
            endTime = beginTime;
        }
        // The range fields are removed from the caller's object; each day plan below is built from
        // the copied fields, not from jPlan itself.
        jPlan.remove("beginTime");
        jPlan.remove("endTime");

        // Prices go through PriceUtil.multiply100 and are stored as strings; readers later parse
        // them back with optLong.
        String price_market=String.valueOf(PriceUtil.multiply100(jPlan.optDouble("price_market")));
        String price_member=String.valueOf(PriceUtil.multiply100(jPlan.optDouble("price_member")));
        String enableState=jPlan.optString("enableState");
        String description=jPlan.optString("description");
        String isSpecial=jPlan.optString("isSpecial");
        String priceInclude=jPlan.optString("priceInclude");
        String priceNoInclude=jPlan.optString("priceNoInclude");
        String roomCount=jPlan.optString("roomCount");

        JSONObject jRoomPlan = getRoomPlan(roomId);
        if (jRoomPlan == null){
            jRoomPlan = new JSONObject();
            jRoomPlan.put("hotelId",hotelId);
            jRoomPlan.put("roomId",roomId);
            jRoomPlan.put("plans",new JSONObject());
        }
        // For a document built just above, this returns the same "plans" instance that was put, so
        // the puts in the loop land in jRoomPlan before it is saved.
        JSONObject jRoomPlans = getRoomPlans(jRoomPlan);
        for (;planTime <= endTime;planTime += oneDayTime){
            String yyyymmdd = DateUtil.getStringDate(planTime, "yyyyMMdd");
            JSONObject jNewPlan = new JSONObject();
            jNewPlan.put("id", yyyymmdd);
            jNewPlan.put("roomId", roomId);
            jNewPlan.put("planTime", String.valueOf(planTime));
            jNewPlan.put("createTime", String.valueOf(System.currentTimeMillis()));
            jNewPlan.put("createUser", userId);
            jNewPlan.put("price_market", price_market);
            jNewPlan.put("priceNoInclude", priceNoInclude);
            jNewPlan.put("enableState", enableState);
            jNewPlan.put("description", description);
            jNewPlan.put("price_member", price_member);
            jNewPlan.put("isSpecial", isSpecial);
            jNewPlan.put("priceInclude", priceInclude);
            jNewPlan.put("roomCount", roomCount);

            // Keyed by the formatted date, so stepping within one day cannot create two entries.
            jRoomPlans.put(yyyymmdd, jNewPlan);
        }
        saveRoomPlan(roomId,jRoomPlan);
        // Runs only after the save succeeds, so the hotel is queued for reindexing only when the
        // plan change was stored.
        IsoneModulesEngine.hotelService.addIndexingQue(hotelId);
    }

    /**
     * Returns null when nothing or only a blank string is stored for the room.
     */
    public JSONObject getRoomPlan(String roomId) throws Exception {
        String id = getRoomPlanId(roomId);
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)){
            return new JSONObject(s);
        }
        return null;
    }

    public List<JSONObject> getRoomPlans(List<String> roomIds) throws Exception {
        return getRoomPlans(roomIds,false);
    }

    /**
     * When kepNull is true, rooms with no stored document yield null entries; when false, they are
     * dropped and the list can be shorter than roomIds.
     */
    public List<JSONObject>  getRoomPlans(List<String> roomIds,boolean kepNull) throws Exception{
        List<String> ids = getRoomPlanIds(roomIds);
        return getListDataByIdsNoVersion(ids,kepNull);
    }

    /**
     * Returns the nested instance, so changes to it change jRoomPlan; the empty object made when
     * "plans" is absent is not attached to jRoomPlan.
     */
    public JSONObject getRoomPlans(JSONObject jRoomPlan) throws Exception{
        JSONObject jRoomPlans = jRoomPlan.optJSONObject("plans");
        if (jRoomPlans == null){
            return new JSONObject();
        }
        return jRoomPlans;
    }

    /**
     * An empty id list returns at once without calling the store; blank contents are skipped or
     * kept as null according to keepNull.
     */
    public List<JSONObject> getListDataByIdsNoVersion(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        List<String> objIds = new Vector<String>();
        for (String objId : ids) {
            objIds.add(objId);
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);
        for (String s : lists) {
            if (StringUtils.isBlank(s)){
                if (keepNull){
                    result.add(null);
                }
                continue;
            }
            result.add(new JSONObject(s));
        }
        return result;
    }

    /**
     * Replaces one day's entry with jPlan as given, with no merge and no price scaling. jPlan's id
     * must equal planId, and planTime formatted as yyyyMMdd must also equal planId.
     */
    public void updateRoomPlan(JSONObject jPlan,String hotelId,String roomId,String planId) throws Exception {
        String id = jPlan.optString("id");
        if (StringUtils.isBlank(id) || !planId.equals(id)){
            throw new NullPointerException();
        }
        JSONObject jRoomPlan = getRoomPlan(roomId);
        if (jRoomPlan == null){
            throw new NullPointerException();
        }
        long planTime = jPlan.optLong("planTime");
        if (planTime == 0){
            throw new NullPointerException();
        }
        String yyyymmdd = DateUtil.getStringDate(planTime, "yyyyMMdd");
        if (!yyyymmdd.equals(planId)){
            throw new Exception("planId is not correct");
        }
        JSONObject jRoomPlans = getRoomPlans(jRoomPlan);
        // The previous entry for this date is overwritten whole, so any field missing from jPlan
        // is lost.
        jRoomPlans.put(planId,jPlan);
        saveRoomPlan(roomId,jRoomPlan);
        IsoneModulesEngine.hotelService.addIndexingQue(hotelId);
    }

    /**
     * Returns quietly when the room has no document; an id that is not present still causes a save
     * and a reindex.
     */
    public void deleteRoomPlan(String hotelId,String roomId,String id) throws Exception{
        JSONObject jRoomPlan = getRoomPlan(roomId);
        if (jRoomPlan == null){
            return;
        }
        JSONObject jRoomPlans = getRoomPlans(jRoomPlan);
        jRoomPlans.remove(id);
        saveRoomPlan(roomId,jRoomPlan);
        IsoneModulesEngine.hotelService.addIndexingQue(hotelId);
    }

    /**
     * The TreeMap orders plans by key, and yyyyMMdd strings sort in date order.
     */
    public TreeMap getRoomPlanList(String roomId) throws Exception{
        JSONObject jRoomPlan = getRoomPlan(roomId);
        if (jRoomPlan == null){
            return new TreeMap();
        }
        JSONObject jRoomPlans = getRoomPlans(jRoomPlan);
        return new TreeMap(jRoomPlans.getObjectMap());
    }

    /**
     * Returns entries whose position lies between start and last inclusive; start=0 and last=9
     * gives the first ten. The loop stops as soon as it has passed last.
     */
    public List<JSONObject> getRoomPlanList(TreeMap map,int start,int last) throws Exception{
        List<JSONObject> result = new Vector<JSONObject>();
        Iterator it = map.entrySet().iterator();
        int i = 0;
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            JSONObject jPlan = (JSONObject)entry.getValue();
            if (i >= start && i<= last){
                result.add(jPlan);
            }
            i++;
            if (i > last){
                break;
            }
        }
        return result;
    }

    /**
     * Marks each room of the hotel with hasRoom "1" when checkRoomPlan finds a bookable night in
     * the range; checkRoomPlan also writes averagePrice onto the room in that case.
     */
    public List<JSONObject> getAvailableRooms(String hotelId,String beginTime,String endTime) throws Exception{
        List<JSONObject> result = new Vector<JSONObject>();
        List<String> dates = getSearchDates(beginTime,endTime);
        ISortList iSortList = IsoneModulesEngine.hotelService.getRoomList(hotelId);
        List<SortListObject> list = iSortList.getRange(0,-1);
        List<JSONObject> roomLists = IsoneModulesEngine.hotelService.getListDataNoVersion(list,false);
        for (JSONObject jRoom: roomLists){
            String roomId = jRoom.optString("id");
            JSONObject jRoomPlan = IsoneModulesEngine.roomPlanService.getRoomPlan(roomId);
            jRoom.put("hasRoom","0");
            if (checkRoomPlan(jRoom,jRoomPlan,dates)){
                jRoom.put("hasRoom","1");
            }
            result.add(jRoom);
        }
        return result;
    }

    /**
     * Yields date keys from beginDate inclusive to endDate exclusive, so the check-out day is left
     * out. Equal dates give an empty list. The break runs after an add once i exceeds 30, so at
     * most 32 keys are returned.
     */
    public List<String> getSearchDates(String beginDate,String endDate) throws Exception{
        List<String> result = new Vector<String>();
        long oneDayTime = 24*60*60*1000;
        // The inputs are date-only strings; midnight is appended before DateUtil parses them.
        long bTime = DateUtil.getLongDate(beginDate + " 00:00:00").getTime();
        long eTime = DateUtil.getLongDate(endDate + " 00:00:00").getTime();
        long planTime = bTime;
        int i =0;
        for (;planTime < eTime; planTime += oneDayTime){
            String yyyymmdd = DateUtil.getStringDate(planTime, "yyyyMMdd");
            result.add(yyyymmdd);
            if (i > 30){
                break;
            }
            i++;
        }
        return result;
    }

    /**
     * Returns true when at least one night in dates has enableState "Y" and a positive roomCount;
     * it does not require every night to be bookable. The average sums price_member over every
     * night that has a plan, enabled or not, and divides by all dates. With two dates, one plan at
     * 20000 and one missing night, the average is 10000.00.
     */
    public boolean checkRoomPlan(JSONObject jRoom,JSONObject jRoomPlan,List<String> dates) throws Exception{
        if (jRoomPlan == null){
            return false;
        }
        JSONObject jRoomPlans = IsoneModulesEngine.roomPlanService.getRoomPlans(jRoomPlan);
        int price = 0;
        boolean enable = false;
        for (String date : dates){
            JSONObject jPlan = jRoomPlans.optJSONObject(date);
            if (jPlan == null){
                continue;
            }
            String enableState = jPlan.optString("enableState");
            long price_member = jPlan.optLong("price_member");
            int roomCount = jPlan.optInt("roomCount");

            if (enableState.equals("Y") && roomCount > 0){
                enable = true;
            }

            price += price_member;
        }

        double resultValue = 0;
        if (dates.size() > 0){
            BigDecimal  bd = new BigDecimal(price);
            BigDecimal  dayBd = new BigDecimal(dates.size());
            BigDecimal result = bd.divide(dayBd, 2, BigDecimal.ROUND_HALF_UP);
            resultValue = result.setScale(2,BigDecimal. ROUND_HALF_UP).doubleValue();
        }
        // averagePrice is written only for bookable rooms, so rooms that fail the check keep
        // whatever value they had.
        if (enable){
            jRoom.put("averagePrice", resultValue);
        }
        return enable;
    }

    /**
     * Builds one entry per night with a price (or "X") and a weekday label; totalPrice sums only
     * the bookable nights.
     */
    public JSONObject getPlansAndTotalPrice(String roomId,String beginTime,String endTime) throws Exception{
        JSONObject result = new JSONObject();
        List<String> dates = getSearchDates(beginTime,endTime);


        Calendar  calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Calendar's DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the seven labels start
        // at beginTime's weekday and wrap back to Sunday after Saturday.
        calendar.setTime(sdf.parse(beginTime));
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        List<String> weekList = new ArrayList<String>();
        for(int i = 0;i < 7;i++){
            if (day > 7){
                day = 1;
            }
            switch (day){
                case 1:
                    weekList.add("周日");
                    break;
                case 2:
                    weekList.add("周一");
                    break;
                case 3:
                    weekList.add("周二");
                    break;
                case 4:
                    weekList.add("周三");
                    break;
                case 5:
                    weekList.add("周四");
                    break;
                case 6:
                    weekList.add("周五");
                    break;
                case 7:
                    weekList.add("周六");
                    break;
            }

            day++;
        }

        JSONObject jRoomPlan = IsoneModulesEngine.roomPlanService.getRoomPlan(roomId);
        long price = 0;
        JSONArray jDatePrices = new JSONArray();
        int index = 0;
        for (String date : dates){
            JSONObject dateResult = new JSONObject();
            if (jRoomPlan == null){
                dateResult.put("price","X");
            }else{
                JSONObject plans = getRoomPlans(jRoomPlan);
                JSONObject jDayPlan = plans.optJSONObject(date);
                if (jDayPlan == null){
                    dateResult.put("price","X");
                }else{
                    String enableState = jDayPlan.optString("enableState");
                    long price_member = jDayPlan.optLong("price_member");
                    int roomCount = jDayPlan.optInt("roomCount");

                    // A night is priced only when it is enabled and has rooms left; otherwise it
                    // shows "X" and adds nothing to the total.
                    if (enableState.equals("Y") && roomCount > 0){
                        dateResult.put("price", PriceUtil.getMoneyValue(price_member, false));
                        price += price_member;
                    }else{
                        dateResult.put("price","X");
                    }
                }
            }

            // Cycles through 0 to 6 so that night n gets weekList[n mod 7], which matches
            // consecutive dates starting from beginTime.
            if (index > 6){
                index = 0;
            }
            String week = weekList.get(index++);
            dateResult.put("week",week);

            jDatePrices.put(dateResult);
        }
        result.put("plans",jDatePrices);
        result.put("totalPrice",PriceUtil.getMoneyValue(price,false));
        return result;
    }

    /**
     * For each room, lists a price per night and sets hasRoomAvailable to 1 only when every night
     * in the range is bookable. averagePrice is taken over bookable nights only, rounded to a
     * whole unit: prices of 10000 and 15001 give 12500.5, which rounds to 12501.
     */
    public List<JSONObject> getAllRooms(String hotelId,String beginTime,String endTime) throws Exception{
        List<JSONObject> result = new Vector<JSONObject>();
        List<String> dates = getSearchDates(beginTime,endTime);
        ISortList iSortList = IsoneModulesEngine.hotelService.getRoomList(hotelId);
        List<SortListObject> list = iSortList.getRange(0,-1);
        List<JSONObject> roomLists = IsoneModulesEngine.hotelService.getListDataNoVersion(list,false);
        for (JSONObject jRoom: roomLists){
            // Starts at 1, and any night that is unplanned, disabled or has no rooms left sets it
            // to 0.
            jRoom.put("hasRoomAvailable", 1);
            String roomId = jRoom.optString("id");
            JSONObject jRoomPlan = IsoneModulesEngine.roomPlanService.getRoomPlan(roomId);
            long price = 0;
            int availableRoomCount = 0;

            JSONArray jDatePrices = new JSONArray();
            for (String date : dates){
                JSONObject dateResult = new JSONObject();
                if (jRoomPlan == null){
                    dateResult.put("price","X");
                    jRoom.put("hasRoomAvailable", 0);
                }else{
                    JSONObject plans = getRoomPlans(jRoomPlan);
                    JSONObject jDayPlan = plans.optJSONObject(date);
                    if (jDayPlan == null){
                        dateResult.put("price","X");
                        jRoom.put("hasRoomAvailable", 0);
                    }else{
                        String enableState = jDayPlan.optString("enableState");
                        long price_member = jDayPlan.optLong("price_member");
                        int roomCount = jDayPlan.optInt("roomCount");

                        if (enableState.equals("Y") && roomCount > 0){
                            dateResult.put("price", PriceUtil.getMoneyValue(price_member, false));
                            price += price_member;
                            availableRoomCount++;
                        }else{
                            dateResult.put("price","X");
                            jRoom.put("hasRoomAvailable", 0);
                        }
                    }
                }
                jDatePrices.put(dateResult);
            }
            // Unlike checkRoomPlan, this divides by the number of bookable nights, not all dates;
            // it stays 0 when no night is bookable.
            long averagePrice = 0;
            if (availableRoomCount > 0){
                BigDecimal bd = new BigDecimal(price);
                BigDecimal dayBd = new BigDecimal(availableRoomCount);
                BigDecimal resultBd = bd.divide(dayBd, 0, BigDecimal.ROUND_HALF_UP);
                averagePrice = resultBd.setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
            }
            jRoom.put("averagePrice", PriceUtil.getMoneyValue(averagePrice, false));
            jRoom.put("datePrices", jDatePrices);
            result.add(jRoom);
        }
        return result;
    }
}

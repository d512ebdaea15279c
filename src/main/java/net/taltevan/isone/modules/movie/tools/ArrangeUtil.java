/*
 * Static helpers for arranges (screenings). They convert stored prices, which are kept as integers
 * 100 times the displayed value, to and from two-decimal strings. They also test publish, delete
 * and expiry state, and validate a set of movie codes against the ticket types being bought. Other
 * helpers reject a second arrange at the same time on one screen and sort lists by hot value or
 * ticket-type number. Per-arrange order seat info is read and written in the pigeon flex object
 * store under the key arrangeId_HHmm, and the get and update methods build that key the same way
 * so a save can be read back.
 */
package net.taltevan.isone.modules.movie.tools;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.movie.DataExchangeUtil;
import net.taltevan.isone.security.Md5Service;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 排期相关工具类
 */
public class ArrangeUtil {
    /**
     * Divisor and multiplier shared by divide100 and multiply100.
     */
    private static BigDecimal base100 = new BigDecimal("100.00");

    /**
     * Looks up jPrices[seatType][priceType], parses it as a long and scales it down. For example
     * "2550" becomes "25.50". Any missing level or unparsable value yields "" instead of an
     * exception.
     */
    public static String getPriceValue(JSONObject jPrices, String seatType, String priceType) {
        try {
            if (jPrices == null) {
                return "";
            }

            JSONObject jPrice = jPrices.optJSONObject(seatType);

            if (jPrice == null) {
                return "";
            }

            String priceValue = jPrice.optString(priceType);

            if (StringUtils.isBlank(priceValue)) {
                return "";
            }

            return ArrangeUtil.divide100(Long.parseLong(priceValue));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Same lookup as getPriceValue, but returns the raw stored string without scaling, and
     * exceptions are not caught.
     */
    public static String getPriceStr(JSONObject jPrices, String seatType, String priceType) throws Exception {
        if (jPrices == null) {
            return "";
        }

        JSONObject jPrice = jPrices.optJSONObject(seatType);
        if (jPrice == null) {
            return "";
        }

        return jPrice.optString(priceType);
    }

    public static String getPriceValue(JSONObject jPrice, String priceType) throws Exception {
        if (jPrice == null) {
            return "";
        }

        // optLong gives 0 for a missing key, so an absent price comes back as "0.00" rather than
        // "".
        return divide100(jPrice.optLong(priceType));
    }

    public static String divide100(long price) throws Exception {
        BigDecimal bd = new BigDecimal(price);
        // Dividing a whole number by 100 always terminates, so setScale only pads the result. For
        // example, 5 becomes "0.05" and 100 becomes "1.00".
        BigDecimal result = bd.divide(base100);
        return result.setScale(2, BigDecimal.ROUND_HALF_EVEN).toString();
    }


    public static long multiply100(double price) throws Exception {
        // new BigDecimal(double) keeps the exact binary value. For 19.99 that is slightly below
        // 19.99, so times 100 it is about 1998.9999999999998, and HALF_EVEN rounding brings it to
        // 1999.
        BigDecimal bd = new BigDecimal(price);
        BigDecimal result = bd.multiply(base100);
        return result.setScale(0, BigDecimal.ROUND_HALF_EVEN).longValue();
    }

    public static String getPublishState(JSONObject jArrange) {
        if (jArrange == null) {
            // Returns null for a null object but "" for a missing key.
            return null;
        }

        return jArrange.optString("publishState");
    }

    /**
     * 判断排期是否可发布，1.非删除状态 2.发布状态为"1"
     *
     * @param jArrange
     * @return
     */
    public static boolean isCanPublish(JSONObject jArrange) {
        if (jArrange == null) {
            return false;
        }

        if (isDelete(jArrange)) {
            return false;
        }

        // Only the exact string "1" counts as publishable. A null arrange was already rejected
        // above, even though isDelete would also treat it as deleted.
        String publishState = getPublishState(jArrange);

        if (StringUtils.isNotBlank(publishState)
                && publishState.equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * 判断排期是否已经过期
     *
     * @param jArrange
     * @return
     */
    public static boolean isExpired(JSONObject jArrange) {
        long curTime = System.currentTimeMillis();

        // date is epoch milliseconds for the play day. time is either "HH:mm" or epoch
        // milliseconds as a string; the latter has no colon and is reformatted to HH:mm, so both
        // forms combine into "yyyy-MM-dd HH:mm".
        long date = jArrange.optLong("date");
        String time = jArrange.optString("time");
        if (StringUtils.isNotBlank(time) && time.indexOf(":") < 0) {
            time = DateUtil.getStringDate(new Date(Long.parseLong(time)), "HH:mm");
        }

        String yyyyMMdd = DateUtil.getStringDate(date, "yyyy-MM-dd");

        String ymd = yyyyMMdd + " " + time;
        Date dateTime = DateUtil.getDateFormatByString(ymd, "yyyy-MM-dd HH:mm");
        // When DateUtil cannot produce a date from the combined string, the arrange is reported as
        // not expired.
        if (dateTime == null) {
            return false;
        }

        // Expired means the current time is strictly past the start minute. At exactly that
        // millisecond it is not yet expired.
        if (curTime > dateTime.getTime()) {
            return true;
        }
        return false;

    }

    public static boolean isNextDay(JSONObject jArrange, String curYmd) throws Exception {
        if (StringUtils.isBlank(curYmd)) {
            return false;
        }

        // Any play day whose yyyyMMdd form differs from curYmd counts. As a side effect, the
        // object is marked with isNextDay "1", which happens only when true is returned.
        long date = jArrange.optLong("date");

        String yyyyMMdd = DateUtil.getStringDate(date, "yyyyMMdd");

        if (curYmd.equals(yyyyMMdd)) {
            return false;
        }

        jArrange.put("isNextDay", "1");

        return true;
    }


    /**
     * A null arrange counts as deleted. An arrange without a deleteLog counts as not deleted, and
     * otherwise deleteLog.isDeleted decides, with a missing flag read as false.
     */
    public static boolean isDelete(JSONObject jArrange) {
        if (jArrange == null) {
            return true;
        }

        JSONObject jDeleteLog = jArrange.optJSONObject("deleteLog");


        if (jDeleteLog == null) {
            return false;
        }
        return jDeleteLog.optBoolean("isDeleted");
    }

    /**
     * Returns the price type entry with this id from the table cinemaService provides, or null for
     * a blank id or an unknown id.
     */
    public static JSONObject getPriceType(String priceTypeId) {
        if (StringUtils.isBlank(priceTypeId)) {
            return null;
        }

        JSONObject jPriceTypes = IsoneModulesEngine.cinemaService.getMoviePriceTypes();
        return jPriceTypes.optJSONObject(priceTypeId);
    }

    /**
     * Same lookup for seat types; a missing table also yields null.
     */
    public static JSONObject getSeatType(String seatTypeId) throws Exception {
        if (StringUtils.isBlank(seatTypeId)) {
            return null;
        }

        JSONObject jSeatTypes = IsoneModulesEngine.cinemaService.getSeatTypes();
        if (jSeatTypes == null) {
            return null;
        }

        return jSeatTypes.optJSONObject(seatTypeId);
    }

    /**
     * Returns true only when every code in movieCodes passes its checks and the codes pair
     * one-to-one with the entries of moneyTypeData, with no code left over. moneyTypeData is
     * sorted in place as a side effect.
     */
    public static boolean checkMovieCodes(String movieCodes,List<String> moneyTypeData,String merchantId,String type) throws Exception{
        if (StringUtils.isBlank(movieCodes)) {
            return false;
        }
        // 格式：电影码,密码|电影码,密码
        String[] movieCodeData = movieCodes.split("\\|");

        List<String> oneTicket = new ArrayList<String>(); // 只能兑换一种票价类型的电影码
        List<String> allTicket = new ArrayList<String>(); // 可兑换全部票价类型的电影码
        List<String> usedCodes = new ArrayList<String>();

        for(String movieCode:movieCodeData){
            String[] codeAndPass = movieCode.split(",");
            String codeNumber = codeAndPass[0];
            // A code number repeated in the input rejects the whole set.
            if (usedCodes.contains(codeNumber)) {
                return false;
            }
            usedCodes.add(codeNumber);
            JSONObject jMovieCode = IsoneModulesEngine.movieCodeService.getMovieCode(codeNumber,merchantId); //电影码
            if (jMovieCode == null) {
                return false;
            }
            String groupId = jMovieCode.optString("groupId"); //电影码组ID
            if (StringUtils.isBlank(groupId)) {
                return false;
            }
            JSONObject jMovieCodeGroup = IsoneModulesEngine.movieCodeService.getMovieCodeGroup(groupId);   //电影码批次
            String groupState = jMovieCodeGroup.optString("state");
            if (StringUtils.isBlank(groupState)) {
                return false;
            }
            // Both the group state and the code state must be "1" or "3"; any other value,
            // including blank, rejects the set.
            if (!groupState.equals("1") && !groupState.equals("3")) {
                return false;
            }
            String validTimes = jMovieCodeGroup.optString("validTime");// 开始时间,结束时间
            if (StringUtils.isBlank(validTimes)) {
                return false;
            }
            // validTime holds start and end epoch milliseconds separated by a comma. The current
            // time must lie within them, and both ends are accepted.
            String[] validTime = validTimes.split(",");
            if (validTime.length < 2) {
                return false;
            }
            long curTime = System.currentTimeMillis();
            long startTime = Long.parseLong(validTime[0]);
            long endTime = Long.parseLong(validTime[1]);
            if (curTime < startTime || endTime < curTime) {
                return false;
            }
            String codeState = jMovieCode.optString("state");
            if (StringUtils.isBlank(codeState)) {
                return false;
            }
            if (!codeState.equals("1") && !codeState.equals("3")) {
                return false;
            }
            String password = jMovieCode.optString("password");
            // The stored password, after Md5Service.decString with a fixed key, must equal the
            // text after the comma in the entry.
            password = Md5Service.decString(password, "<MOVIE_CODE_PASSWORD_KEY>");
            if (!password.equals(codeAndPass[1])) {
                return false;
            }

            String types = jMovieCodeGroup.optString("types"); //电影码组可用类型
            boolean isOk = true;
            // A blank `type` rejects the set. If the group lists no types or `type` fails
            // checkExchangeType, the code is still accepted when the group's cinemas list matches
            // this merchant through checkCinemaType.
            if (StringUtils.isBlank(types)) {
                isOk = false;
            }
            if (StringUtils.isBlank(type)) {
                return false;
            }
            if (isOk) {
                if (!DataExchangeUtil.checkExchangeType(types, type)) {
                    isOk = false;
                }
            }
            String cinemaType = jMovieCodeGroup.optString("cinemas");
            if (!isOk) {
                if (!checkCinemaType(cinemaType, merchantId)) {
                    return false;
                }
            }

            String curTicketTypes = jMovieCodeGroup.optString("ticketTypes");
            if (StringUtils.isBlank(curTicketTypes)) {
                return false;
            }

            // A code valid for both price_00 and price_01 goes to allTicket. A code valid for one
            // goes to oneTicket with that suffix, for example "C1_price_00". A code valid for
            // neither enters no list and takes no part in matching.
            if (curTicketTypes.contains("price_00") && curTicketTypes.contains("price_01")) {
                allTicket.add(codeNumber);
            } else if (curTicketTypes.contains("price_00")) {
                oneTicket.add(codeNumber + "_price_00");
            } else if (curTicketTypes.contains("price_01")) {
                oneTicket.add(codeNumber + "_price_01");
            }
        }

        // 先用限定票价类型的电影码匹配，匹配不上再用不限类型的电影码
        sortList4TicketTypes(moneyTypeData);
        // Each ticket type first takes a matching single-type code, and only then a code valid for
        // both. For example, codes A (price_00 only) and B (both) with types [price_01, price_00]
        // sort to [price_00, price_01]: A covers price_00 and B covers price_01, so the result is
        // true.
        for(String moneyType:moneyTypeData){
            boolean isOk = false;
            for(String ticketType:oneTicket){
               if(ticketType.contains(moneyType)){
                   isOk = true;
                   // The loop breaks right after removing, so the for-each never continues over
                   // the modified list.
                   oneTicket.remove(ticketType);
                   break;
               }
            }
            if(!isOk){
                if(allTicket.size()==0){
                    return false;
                }
                allTicket.remove(0);
            }
        }

        // Codes left unused mean more codes than tickets, which also returns false.
        if(oneTicket.size()==0&&allTicket.size()==0){
            return true;
        }
        return false;
    }


    /**
     * Reads the "mcl" and "gh" merchant entries from DataExchangeUtil. Returns true when any
     * comma-separated entry of cinemaTypes names one whose id equals merchantId. For example,
     * "mcl,gh" with gh's id gives true, while "" gives false.
     */
    public static boolean checkCinemaType(String cinemaTypes,String merchantId) throws Exception{
        JSONObject jMovieMerchants = DataExchangeUtil.getMovieMerchants();
        JSONObject jMcl = jMovieMerchants.optJSONObject("mcl");
        JSONObject jGh = jMovieMerchants.optJSONObject("gh");
        String mclMerchant = jMcl.optString("id");
        String ghMerchant = jGh.optString("id");
        boolean result = false;
        String[] cinemaTypeData = cinemaTypes.split(",");
        for(String cinemaType:cinemaTypeData){
            if(cinemaType.equals("mcl") && merchantId.equals(mclMerchant)){
                result = true;
            }else if(cinemaType.equals("gh") && merchantId.equals(ghMerchant)){
                result = true;
            }
        }
        return result;
    }

    public static boolean isCanAddOrUpdate(String arrangeId,String screenId,long date,String time) throws Exception{
        // Both the lookup day and the comparison below rely on the list being keyed by screen and
        // yyyyMMdd day.
        String yyyyMMdd = DateUtil.getStringDate(new Date(date), "yyyyMMdd");

        ISortList slist = IsoneModulesEngine.movieArrangeService.getList(screenId, yyyyMMdd);
        List<SortListObject> list = slist.getRange(0, -1);

        for (SortListObject sObj : list) {
            String objId = sObj.getObjid();
            // Skipping the arrange's own id lets an update keep its current time.
            if(objId.equals(arrangeId)){
                continue;
            }
            JSONObject jObj = IsoneModulesEngine.movieArrangeService.getArrange(sObj.getObjid());
            if (jObj == null) {
                continue;
            }

            String objShowTime = jObj.optString("time");

            // Times are compared as exact strings, so "19:30" and an epoch-millisecond string for
            // the same minute do not clash. The first clash returns false.
            if (time.equals(objShowTime)) {
                return false;
            }
        }
        return true;
    }

    public static void listSortByHot(List<JSONObject> list) throws Exception{
        Collections.sort(list, new Comparator(){
            public int compare(Object o1, Object o2) {
                int intResult = 0;

                JSONObject j1 = (JSONObject)o1;
                JSONObject j2 = (JSONObject)o2;
                int value0 = j1.optInt("hot");
                int value1 = j2.optInt("hot");

                // Sorts in descending order of hot. A missing hot counts as 0, and the result is
                // reduced to -1, 0 or 1.
                intResult = -(value0-value1);
                intResult = intResult < 0 ? -1 : (intResult == 0? 0:1);
                return intResult;
            }
        });
    }

    /**
     * Sorts in ascending order of the integer after the first underscore, so "price_01" ranks as 1
     * and "price_00" as 0. Each entry needs that underscore and a numeric part after it.
     */
    public static void sortList4TicketTypes(List<String> list) throws Exception{
        Collections.sort(list, new Comparator(){
            public int compare(Object o1, Object o2) {
                int intResult = 0;

                String j1 = (String) o1;
                String j2 = (String) o2;
                String[] j1Data = j1.split("_");
                String[] j2Data = j2.split("_");

                int value0 = Integer.valueOf(j1Data[1]);
                int value1 = Integer.valueOf(j2Data[1]);

                intResult = value0-value1;
                return intResult;
            }
        });
    }

    public static JSONObject getOrderSeatInfo(JSONObject jArrange) throws Exception {
        if (jArrange == null) {
            return null;
        }

        String arrangeId = jArrange.optString("id");
        String showTime = jArrange.optString("time");
        // A time such as "19:30" becomes "1930", and an epoch-millisecond string is formatted as
        // HHmm. With id "a1" the key is then "a1_1930".
        if (showTime.indexOf(":") > -1) {
            showTime = showTime.replace(":", "");
        } else {
            long time = Long.parseLong(showTime);
            showTime = DateUtil.getStringDate(new Date(time), "HHmm");
        }
        String objId = arrangeId + "_" + showTime;

        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(objId);
        if (StringUtils.isBlank(s)) {
            // No stored content yields an empty object, never null, so callers can add to it
            // directly.
            return new JSONObject();
        } else {
            return new JSONObject(s);
        }
    }

    /**
     * Same key rule as the JSON overload, but the id and time are passed in directly and there is
     * no null check.
     */
    public static JSONObject getOrderSeatInfo(String arrangeId,String showTime) throws Exception {
        if (showTime.indexOf(":") > -1) {
            showTime = showTime.replace(":", "");
        } else {
            long time = Long.parseLong(showTime);
            showTime = DateUtil.getStringDate(new Date(time), "HHmm");
        }
        String objId = arrangeId + "_" + showTime;

        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(objId);
        if (StringUtils.isBlank(s)) {
            return new JSONObject();
        } else {
            return new JSONObject(s);
        }

    }

    /**
     * Writes under the same arrangeId_HHmm key the getters read. A null arrange or null info
     * writes nothing, but the key is built before the info check, so a bad time value still
     * throws.
     */
    public static void updateOrderSeatInfo(JSONObject jArrange,JSONObject jOrderSeatInfo) throws Exception {
        if (jArrange == null) {
            return;
        }

        String arrangeId = jArrange.optString("id");
        String showTime = jArrange.optString("time");
        if (showTime.indexOf(":") > -1) {
            showTime = showTime.replace(":", "");
        } else {
            long time = Long.parseLong(showTime);
            showTime = DateUtil.getStringDate(new Date(time), "HHmm");
        }
        String objId = arrangeId + "_" + showTime;

        if(jOrderSeatInfo==null){
            return;
        }
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(objId,jOrderSeatInfo.toString());
    }

    /**
     * Copies into an ArrayList, which supports add and remove, unlike the fixed-size list from
     * Arrays.asList.
     */
    public static List<String> String2List(String[] stringData){
        List<String> list = new ArrayList<String>();
        for(String s:stringData){
            list.add(s);
        }
        return list;
    }
}

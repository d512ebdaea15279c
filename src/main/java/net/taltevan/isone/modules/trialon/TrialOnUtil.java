/*
 * Derives time, stock, publish and price facts for trial-on records held as JSON objects, often
 * writing them back into the same object. Most methods read "buyTime", two millisecond timestamps
 * joined by a hyphen, and compare them with the current clock to give state codes, labels or
 * second countdowns. Stock and minimum-purchase counts come from the IsoneModulesEngine services.
 * Methods such as setTrialOnEndTime, getTrialState and isCanPublished apply the time rules first
 * and then checkTrialSellable, so a stock shortage overrides any time-based result. The class
 * keeps no state of its own.
 */
package net.taltevan.isone.modules.trialon;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.CommonFunctions;
import net.taltevan.isone.functions.trialon.TrialOnFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TrialOnUtil {
    /**
     * Looks up the sellable count for the record's "skuId" under the given trial id and stores it
     * as a string under "sellableCount"; a null record is left alone and no service call is made.
     */
    public static void getSellableCount(JSONObject jTrialOn,String trialonId) throws Exception {
        if (jTrialOn==null){
            return;
        }
        String skuId = jTrialOn.optString("skuId");
        long sellableCount = IsoneModulesEngine.pskuService.getSellableCountFromMall(trialonId,skuId);
        jTrialOn.put("sellableCount",String.valueOf(sellableCount));
    }



    /**
     * Returns a resized image taken from the first entry of dynaAttrs.attr_10000.value via
     * CommonFunctions.getRelatedSizeImage. The passed productLogo is the fallback when dynaAttrs,
     * the attribute or the first entry is missing. If attr_10000 exists but has no "value" array,
     * getJSONArray throws instead of falling back.
     */
    public static String getProductLogo(JSONObject dynaAttrs,String size,String productLogo)throws Exception{
        if (dynaAttrs!=null){
            JSONObject  attrValue= dynaAttrs.optJSONObject("attr_10000");
            if (attrValue!=null){
                JSONArray picList = attrValue.getJSONArray("value");
                JSONObject jLogo = picList.optJSONObject(0);
                if (jLogo!=null){
                    productLogo = CommonFunctions.getRelatedSizeImage(jLogo, size, productLogo);
                }
            }
        }
        return productLogo;
    }

    /**
     * Gives whole seconds left until the end timestamp, ignoring the start; a trial that has not
     * begun still gets a positive value. For example, last = now + 90500 ms gives 90, because
     * integer division truncates. A blank buyTime splits to one empty string, and parseLong then
     * throws NumberFormatException.
     */
    public static long getTrialOnEndTimeForFirstPage(JSONObject jTrialOn) throws Exception
    {
        String buyTime = jTrialOn.optString("buyTime");
        String[] btData = buyTime.split("-");
        long start = Long.parseLong(btData[0]);
        long last = Long.parseLong(btData[1]);
        long time = System.currentTimeMillis();
        // End equal to or before now returns -1; isCanPublished treats any negative value as
        // closed.
        if (last>time){
            return (long)((last-time)/1000);
        }else {
            return -1;
        }
    }
    
    /**
     * Writes "begin", "end", "state" and, where the trial is running or pending, the countdown
     * keys "entTime" and "toBegin". The three time tests leave state null at the exact millisecond
     * where now equals last, unless the stock check then sets "over".
     */
    public static void setTrialOnEndTime(JSONObject jTrialOn) throws Exception
    {
        String buyTime = jTrialOn.optString("buyTime");
        String timeType = jTrialOn.optString("timeType");
        String[] btData = buyTime.split("-");
        long start = Long.parseLong(btData[0]);
        long last = Long.parseLong(btData[1]);
        long time = System.currentTimeMillis();
        jTrialOn.put("begin",start);
        jTrialOn.put("end",last);
        String state = null;
        if (time>=start && time < last)
        {
            state = "onTrial";
            // While the trial is running, "entTime" counts the seconds left until the end.
            jTrialOn.put("entTime",(long)((last-time)/1000));
        }

        if (time > last )
        {
            state = "over";
        }
        if (time<start){
            state = "unStart";
            jTrialOn.put("toBegin",(long)((start-time)/1000));
            // Before the start, "entTime" holds the length of the whole window instead of a
            // countdown. For example, start 09:00 and last 11:00 give 7200.
            jTrialOn.put("entTime",(long)((last-start)/1000));
        }
        // The stock check runs last, so a trial with no sellable SKU reads "over" even when it has
        // not started yet.
        if(!checkTrialSellable(jTrialOn)){
            state = "over";
        }
        jTrialOn.put("state",state);

    }


    /**
     * Returns the seconds left only while now is strictly between start and end, -1 before the
     * start, and 0 otherwise. Because both tests are strict, the exact start instant also yields
     * 0, and getState reads 0 as expired.
     */
    public static long getTrialOnEndTime(JSONObject jTrialOn) throws Exception
    {
        String buyTime = jTrialOn.optString("buyTime");
        String[] btData = buyTime.split("-");
        long start = Long.parseLong(btData[0]);
        long last = Long.parseLong(btData[1]);
        long time = System.currentTimeMillis();

        if (time > start && time < last)
        {
            long entTime = (long)((last-time)/1000);
            return entTime;
        }
        else if(time < start){
            return -1;
        }else{
            return 0;
        }
    }
    
    /**
     * Like getTrialOnEndTime, but before or at the start it returns the window length in seconds,
     * and after the end it returns 0. For example, a trial from 10:00 to 10:30 checked at 09:00
     * gives 1800.
     */
    public static long getOnTrialEndTime(JSONObject jTrialOn) {
        String buyTime = jTrialOn.optString("buyTime");
        String[] btData = buyTime.split("-");
        long start = Long.parseLong(btData[0]);
        long last = Long.parseLong(btData[1]);
        long time = System.currentTimeMillis();
        if (time > start && time < last) {
            long entTime = (long) ((last - time) / 1000);
            return entTime;
        } else if(start>=time){
            return (long) ((last - start) / 1000);
        }else {
            return 0L;
        }
       
    }
    
    /**
     * Gives the seconds remaining until the start, or -1 once the start has been reached; only the
     * first buyTime part is parsed.
     */
    public static long getTrialOnUnStartTime(JSONObject jTrialOn) throws Exception
    {
        String buyTime = jTrialOn.optString("buyTime");
        String[] btData = buyTime.split("-");
        long start = Long.parseLong(btData[0]);
        long time = System.currentTimeMillis();
        if(start > time){
            long leftTime = (long)((start-time)/1000);
            return leftTime;
        }else {
            return -1;
        }
        
    }
    
    /**
     * Compares times of day only. Each timestamp is turned into a date string by DateUtil, parsed
     * back with the yyyy-MM-dd pattern, and subtracted from that date to get an offset into its
     * day. With offsets of 9h for start, 21h for last and 12h for now, the result is 1. An offset
     * of 8h gives -1, and 22h gives 0.
     */
    public static long getTrialOnEndTimeByHHmmss(JSONObject jTrialOn) throws Exception
    {
        String buyTime = jTrialOn.optString("buyTime");
        String[] btData = buyTime.split("-");
        long start = Long.parseLong(btData[0]);
        long last = Long.parseLong(btData[1]);
        long time = System.currentTimeMillis();
        String sTime = DateUtil.getShortDate(new Date(start));
        String lTime = DateUtil.getShortDate(new Date(last));
        String tTime = DateUtil.getShortDate(new Date(time));

        Date sDate = DateUtil.getDateFormatByString(sTime,"yyyy-MM-dd");
        Date lDate = DateUtil.getDateFormatByString(lTime,"yyyy-MM-dd");
        Date tDate = DateUtil.getDateFormatByString(tTime,"yyyy-MM-dd");
        long tempTimeLow = start - sDate.getTime();
        long tempTimeHi = last-lDate.getTime();
        long tempTime = time-tDate.getTime();
        if(tempTime>tempTimeLow && tempTime<tempTimeHi){
            return 1;
        }
        else if(tempTime<tempTimeLow){
            return -1;
        }else{
            return 0;
        }

    }
    

    /**
     * Works like setTrialOnEndTime but uses the key "toEnd" and also records the total sellable
     * count. The count is fetched once for the fixed SKU key "SKU_ID_TRIALON", and
     * checkTrialSellable then makes one call per SKU. Either a count of zero or below, or no SKU
     * passing the per-SKU check, forces "over".
     */
    public static void  getTrialState(JSONObject jTrialOn) throws Exception
    {
        String buyTime = jTrialOn.optString("buyTime");
        String timeType = jTrialOn.optString("timeType");
        String[] btData = buyTime.split("-");
        long start = Long.parseLong(btData[0]);
        long last = Long.parseLong(btData[1]);
        long time = System.currentTimeMillis();
        String trialonId  = jTrialOn.optString("id");
        long sellableCount = IsoneModulesEngine.pskuService.getSellableCountFromMall(trialonId,"SKU_ID_TRIALON");
        jTrialOn.put("begin",start);
        jTrialOn.put("end", last);
        String state = null;
        if (time>=start && time < last)
        {
            state = "onTrial";
            jTrialOn.put("toEnd",(long)((last-time)/1000));
        }

        if (time > last )
        {
            state = "over";
        }
        if (time<start){
            state = "unStart";
            jTrialOn.put("toBegin",(long)((start-time)/1000));
            jTrialOn.put("toEnd",(long)((last-start)/1000));
        }
        if(sellableCount<=0){
            state="over";
        }
        if(!checkTrialSellable(jTrialOn)){
            state = "over";
        }
        jTrialOn.put("state",state);
        jTrialOn.put("sellableCount",String.valueOf(sellableCount));
    }

    /**
     * Returns true when DateUtil renders the given time and the current time as the same short
     * date, so it means "same calendar day as now" rather than looking at any trial field.
     */
    public static boolean isLastDay(long time){
        String s1 = DateUtil.getShortDate(time);
        String s2 = DateUtil.getShortDate(System.currentTimeMillis());
       if(s1.equals(s2)){
           return true;
       }else {
           return false;
       }
    }


    /**
     * Moves the hour, minute and second of the given time onto today's date. The milliseconds are
     * not reset, so they come from the current moment. For example, a time of 02:15:30 checked at
     * 10:00:00.123 returns today 02:15:30.123 in the default Calendar time zone.
     */
    public static long chang2nowday(long time) {
        long t1 = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int m = cal.get(Calendar.MINUTE);
        int s = cal.get(Calendar.SECOND);

        cal.setTimeInMillis(t1);
        cal.set(Calendar.HOUR_OF_DAY, h);
        cal.set(Calendar.MINUTE, m);
        cal.set(Calendar.SECOND, s);

        return cal.getTimeInMillis();
    }


    /**
     * Returns "1" only while now is strictly inside the window and "-1" once it is past the end.
     * Everything else, including before the start and the exact start or end instant, falls to
     * "0".
     */
    public static String  getTrialOnState(JSONObject jTrialOn) throws Exception
    {
        String buyTime = jTrialOn.optString("buyTime");
        String[] btData = buyTime.split("-");
        long start = Long.parseLong(btData[0]);
        long last = Long.parseLong(btData[1]);
        long time = System.currentTimeMillis();

        if (time > start && time < last) {
            return "1";
        }
        else  if(time > last ){
            return "-1";
        }
        else {
            return "0";
        }
    }

    /**
     * Compares against whole days. The end is pushed forward by one day minus one millisecond, and
     * both bounds are cut back to their day start as derived by DateUtil. For example, start on
     * the 3rd at 15:00 and last on the 5th at 10:00 give bounds of the 3rd 00:00 and the 6th
     * 00:00, so every moment of days 3 to 5 returns "1". An end exactly at midnight does not
     * extend the range into that day.
     */
    public static String  getTrialOnStateByDay(JSONObject jTrialOn) throws Exception
    {
        String buyTime = jTrialOn.optString("buyTime");
        String[] btData = buyTime.split("-");
        long start = Long.parseLong(btData[0]);
        long last = Long.parseLong(btData[1])+(86400*1000-1);
        long time = System.currentTimeMillis();
        String startTime = DateUtil.getShortDate(new Date(start));
        String lastTime = DateUtil.getShortDate(new Date(last));
        Date startDate =  DateUtil.getDateFormatByString(startTime,"yyyy-MM-dd");
        Date lastDate =  DateUtil.getDateFormatByString(lastTime,"yyyy-MM-dd");
        long eStart = startDate.getTime();
        long sLast = lastDate.getTime();
        if (time > eStart && time < sLast) {
            return "1";
        }else  if(time > sLast ){
            return "-1";
        }else {
            return "0";
        }
    }

    /**
     * Parses the first buyTime part as the start in milliseconds; a blank or non-numeric value
     * makes parseLong throw.
     */
    public static long getTrialOnStartTime(JSONObject jTrialOn) throws Exception
    {
        String buyTime = jTrialOn.optString("buyTime");
        String[] btData = buyTime.split("-");
        long start = 0L;
        if (btData!=null) {
            start = Long.parseLong(btData[0]);
        }
        return start;
    }

    /**
     * Parses the second buyTime part. A buyTime without a hyphen throws
     * ArrayIndexOutOfBoundsException at btData[1].
     */
    public static long getTrialOnLastTime(JSONObject jTrialOn) throws Exception
    {
        String buyTime = jTrialOn.optString("buyTime");
        String[] btData = buyTime.split("-");
        long last = 0L;
        if (btData!=null) {
                last = Long.parseLong(btData[1]);
        }
        return last;
    }

    /**
     * Only delegates to setTrialOnContinuousTime; callers can use either name.
     */
    public static  void  setTrialOnTime(JSONObject jTrialOn) throws Exception
    {
                setTrialOnContinuousTime(jTrialOn);
    }

    /**
     * Writes "type" as 1 while running, -1 before the start, and 0 otherwise, with "hhmmss" as a
     * seconds value. The exact start instant falls into the 0 case.
     */
    public static void setTrialOnContinuousTime(JSONObject jTrialOn) throws Exception {
        String buyTime = jTrialOn.optString("buyTime");
        String[] btData = buyTime.split("-");
        long start = Long.parseLong(btData[0]);
        long last = Long.parseLong(btData[1]);
        long time = System.currentTimeMillis();
        if (time > start && time < last) {
            jTrialOn.put("type", 1);
            jTrialOn.put("hhmmss", (long) ((last - time) / 1000));
        } else if (time < start) {
            jTrialOn.put("type",-1);
            jTrialOn.put("hhmmss", (long) ((start - time) / 1000));
        } else {
            jTrialOn.put("type",0);
            // In the 0 case "hhmmss" is the end timestamp in epoch seconds, not a countdown, so
            // readers must check "type" first.
            jTrialOn.put("hhmmss", last/1000);
        }
    }

    /**
     * Returns the end part unparsed, so no number check happens here; a buyTime without a hyphen
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String getTrialOnLastStringTime( JSONObject jTrialOn) {
        String buyTime = jTrialOn.optString("buyTime");
        String[] btData = buyTime.split("-");
        return btData[1];
    }

    public static boolean isPublish(JSONObject jTrialOn){
        String publishState = jTrialOn.optString("publishState");
        String buyTime = jTrialOn.optString("buyTime");
        boolean b =false;
        // The value held in end is the first, start, part of buyTime, trimmed on both sides of the
        // split.
        String end = buyTime.trim().split("-")[0].trim();
        // A start that falls on today's date makes the method return false whatever publishState
        // holds. For any other start date, the result is true only when publishState is exactly
        // "1".
        if(DateUtil.getShortDate(new Long(end).longValue()).equals(DateUtil.getShortDate(System.currentTimeMillis()))){
            b= true;
        }
        if(!b){
            if(StringUtils.isNotBlank(publishState)&&(publishState.equals("1"))){
                return true;
            }else{
                return false;
            }
        }
        return false;
    }

    /**
     * Returns "0" for a null record and an empty string for a missing key; both fail the
     * equals("1") tests used by callers.
     */
    public static String getPublishState(JSONObject jTrialOn){
        if(jTrialOn==null){
            return "0";
        }
        return jTrialOn.optString("publishState");
    }

    /**
     * The checks run in a fixed order: deleted, publish state, end not in the future, then stock.
     * Any exception, such as a malformed buyTime or a failing service call, is printed and yields
     * false.
     */
    public static boolean isCanPublished(JSONObject jTrialOn){
        try{
            if(isDelete(jTrialOn)){
                return false;
            }
            String publishState = getPublishState(jTrialOn);
            if(!publishState.equals("1")){
                return false;
            }
            long endTime = getTrialOnEndTimeForFirstPage(jTrialOn);
            if(endTime<0){
                return false;
            }
            boolean b = checkTrialSellable(jTrialOn);
            if(b){
                return true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true when at least one SKU entry can satisfy the minimum purchase. A null record or
     * a blank "skuIds" returns false before any service call. Empty entries in the array are
     * skipped.
     */
    public static boolean  checkTrialSellable(JSONObject jTrialOn) throws Exception {
        boolean b = false;
        if (jTrialOn == null) {
            return false;
        }
        String skuIds = jTrialOn.optString("skuIds");
        if(StringUtils.isBlank(skuIds)){
            return false;
        }else{
            JSONArray jSkuIds = jTrialOn.optJSONArray("skuIds");
            for(int i = 0;i<jSkuIds.length();i++){
                JSONObject jSku= jSkuIds.optJSONObject(i);
                if(jSku!=null && jSku.length()>0){
                    long sc = IsoneModulesEngine.pskuService.getSellableCountFromMall(jTrialOn.optString("id"),
                            jSku.optString("skuId"));
                    // The minimum is looked up by trial id alone, so every SKU is compared with
                    // the same value. It is fetched again on each pass of the loop.
                    long omc = TrialOnUtil.getOnceMustBuyCount(jTrialOn.optString("id"));
                    // A SKU passes only with a positive count that is at least the minimum. For
                    // example, with a minimum of 3, SKUs holding 2 and 5 fail and then pass, and
                    // the loop stops at the second one. With a minimum of 0, a count of 0 still
                    // fails.
                    if(sc>=omc && sc>0){
                        b=true;
                        break;
                    }else{
                        continue;
                    }
                }
            }
        }
        return b;
    }
    
    /**
     * Stores the per-order minimum as a string under "onceMustBuyCount". It is read from
     * sellCountService using the record's merchantId and the fixed SKU key, unlike the pskuService
     * lookup in the overloads below.
     */
    public static void getOnceMustBuyCount(JSONObject jTrialOn, String trialonId) throws Exception {
        String merchantId = jTrialOn.optString("merchantId");
        long onceMustBuyCount = IsoneModulesEngine.sellCountService
                .getSellCount(merchantId, trialonId, "SKU_ID_TRIALON", "onceMustBuyTrialonCount");
        jTrialOn.put("onceMustBuyCount", String.valueOf(onceMustBuyCount));
    }
    
    
    public static long getOnceMustBuyCount(String trialonId) throws Exception {
        return IsoneModulesEngine.pskuService
                .getOnceMustBuyCount(trialonId, "SKU_ID_TRIALON");
    }

    /**
     * After the deleted and publish checks, the result depends on "nowOrExpired". The value "now"
     * uses isDateMatch, "expired" uses isExpiredDateMatch, and any other value passes. A missing
     * key makes get throw JSONException, which is caught and yields false.
     */
    public static boolean isCanPublish(JSONObject jTrialOn){
        try{
            if(isDelete(jTrialOn)){
              return false;
            }
            String publishState = getPublishState(jTrialOn);
            if(!publishState.equals("1")){
                return false;
            }
            if(jTrialOn.get("nowOrExpired").equals("now")){
                if(!isDateMatch(jTrialOn)){
                    return false;
                }else{
                    return  true;
                }
            }else if(jTrialOn.get("nowOrExpired").equals("expired")){
                if(isExpiredDateMatch(jTrialOn)){
                    return true;
                }else{
                    return false;
                }
            }else{
                return true;
            }
        }catch(Exception e){
           e.printStackTrace();
        }
        return false;
    }

    /**
     * Matches when today's yyyyMMdd string equals the start day or the end day, or when now lies
     * strictly inside the window. As a result, a trial starting at 20:00 today matches at 09:00,
     * and one that ended this morning still matches.
     */
    public static boolean isDateMatch(JSONObject jTrialOn) throws Exception {
        String buyTime = jTrialOn.optString("buyTime");
        String[] btData = buyTime.split("-");
        long start = Long.parseLong(btData[0]);
        long last = Long.parseLong(btData[1]);
        long time = System.currentTimeMillis();
        String today = DateUtil.getStringDate(time, "yyyyMMdd");
        String begin = DateUtil.getStringDate(start, "yyyyMMdd");
        String end = DateUtil.getStringDate(last, "yyyyMMdd");
        if(today.equals(begin) || today.equals(end) ||( start<time && time<last)){
            return true;
        }else{
            return false;
        }
    }

    public static boolean isExpiredDateMatch(JSONObject jTrialOn) throws Exception {
        String buyTime = jTrialOn.optString("buyTime");
        String[] btData = buyTime.split("-");
        long start = Long.parseLong(btData[0]);
        long last = Long.parseLong(btData[1]);
        long time = System.currentTimeMillis();
        String today = DateUtil.getStringDate(time, "yyyyMMdd");
        String begin = DateUtil.getStringDate(start, "yyyyMMdd");
        String end = DateUtil.getStringDate(last, "yyyyMMdd");
        // Only whether now is past the end decides the result; at the exact end instant it is
        // false.
        if(time > last){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Maps a record to a label in order: deleted, not published, expired, or normal. "isExpired"
     * comes from getTrialOnEndTime returning 0, which covers the end and the exact start instant.
     * A not-yet-started trial returns -1 and so reads "normal". Exceptions give "Unknown".
     */
    public static String getState(JSONObject jTrialOn){
        try{
            if(isDelete(jTrialOn)){
                return "isDeleted";
            }
            String publishState = getPublishState(jTrialOn);
            if(!publishState.equals("1")){
                return "isPublishDown";
            }
            long endTime = getTrialOnEndTime(jTrialOn);
            if(endTime==0){
                return "isExpired";
            }else{
                return "normal";
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return "Unknown";

    }

    public static JSONObject getBuyRule(JSONObject jTrialOn){
        // Returns null when "buyRule" is missing or is not an object.
        return jTrialOn.optJSONObject("buyRule");
    }

    /**
     * Reads title1.value, returning an empty string when the product, title1 or the value is
     * absent.
     */
    public static String getTitle(JSONObject jProduct) throws Exception {
        String result = "";
        if(jProduct!=null) {
            JSONObject jTitle = jProduct.optJSONObject("title1");
            if(jTitle!=null){
                result = jTitle.optString("value");
            }
        }
        return result;

    }

    /**
     * Copies "title" and "htmlTitle" into the same product object only when they are non-blank, so
     * existing values survive otherwise. It returns the same instance, or null for null input.
     */
    public static JSONObject setTrialonTitle(JSONObject jProduct) throws Exception {
        if(jProduct!=null) {
            String title  = getTitle(jProduct);
            String htmlTitle = getHtmlTitle(jProduct);
            if(StringUtils.isNotBlank(title)){
                jProduct.put("title", title);
            }
            if(StringUtils.isNotBlank(htmlTitle)){
                jProduct.put("htmlTitle", htmlTitle);
            }
        }

        return jProduct;
    }

    public static String getHtmlTitle(JSONObject jProduct) throws Exception {
        String result = "";
        String color = "";
        if(jProduct!=null) {
            JSONObject jTitle = jProduct.optJSONObject("title1");
            if(jTitle!=null){
                result = jTitle.optString("value");
                JSONObject jStyle =  jTitle.optJSONObject("style");
                if(jStyle!=null){
                    color = jStyle.optString("color");
                }
            }
        }
        // The span is built only when both text and color are present. For example, value "Sale"
        // with color "#f00" gives <span style='color:#f00;'>Sale</span>; without a color the plain
        // value is returned.
        if(StringUtils.isNotBlank(result) && StringUtils.isNotBlank(color)){
            StringBuffer htmlTitle = new StringBuffer();
            htmlTitle.append("<span style='color:");
            htmlTitle.append(color);
            htmlTitle.append(";'>");
            htmlTitle.append(result);
            htmlTitle.append("</span>");
            result = htmlTitle.toString();
        }

        return result;
    }
    
    /**
     * Keeps rules whose "id" exactly equals one of the comma-separated "ruleIds", in the order of
     * deliveryRules. Pieces are not trimmed, so "a, b" never matches "b". A rule is added once for
     * each matching piece, so a repeated id adds it twice.
     */
    public static List<JSONObject> filterDeliveryRule(List<JSONObject> deliveryRules,JSONObject jTrialon){
        List<JSONObject> result = new ArrayList<JSONObject>();
        String ruleIds = jTrialon.optString("ruleIds");
        if(StringUtils.isBlank(ruleIds)){
            return result;
        }
        String[] ruleIdsData = ruleIds.split(",");
        for(JSONObject jDeliveryRule : deliveryRules){
            String id = jDeliveryRule.optString("id");
            for(String ruleId : ruleIdsData){
                if(id.equals(ruleId)){
                    result.add(jDeliveryRule);
                }
            }
        }
        return result;
    }

    /**
     * Requires now to lie within the window, both ends inclusive. When timeType is "0", now must
     * also fall within a daily slot formed by moving the start and end clock times onto today's
     * date.
     */
    public static boolean  isDateTimeMatch(JSONObject jMovement) throws Exception {
        String buyTime = jMovement.optString("buyTime");
        String timeType = jMovement.optString("timeType");
        String[] beTime = buyTime.split("-");
        long start = Long.parseLong(beTime[0]);
        long last =  Long.parseLong(beTime[1]);
         long cur = System.currentTimeMillis();

        if(cur < start){
            return Boolean.FALSE;
        }
        if(cur > last){
            return Boolean.FALSE;
        }
        if(StringUtils.isNotBlank(timeType) && timeType.equals("0")){
            Calendar curCalendar = Calendar.getInstance();
            curCalendar.setTimeInMillis(cur);
            int dayOfMonth = curCalendar.get(Calendar.DAY_OF_MONTH);
            int month = curCalendar.get(Calendar.MONTH);
            int year = curCalendar.get(Calendar.YEAR);
            // For example, start on the 1st at 09:00, last on the 10th at 18:00, and now on the
            // 5th at 20:00 pass the outer check. lastTime becomes the 5th at 18:00, so the result
            // is false. When the end's clock time is earlier than the start's, no moment satisfies
            // both tests.
            curCalendar.setTimeInMillis(last);
            curCalendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
            curCalendar.set(Calendar.MONTH,month);
            curCalendar.set(Calendar.YEAR,year);
            long lastTime = curCalendar.getTimeInMillis();
            curCalendar.setTimeInMillis(start);
            curCalendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
            curCalendar.set(Calendar.MONTH,month);
            curCalendar.set(Calendar.YEAR,year);
            long beginTime = curCalendar.getTimeInMillis();
            if(cur < beginTime){
                return Boolean.FALSE;
            }
            if(cur > lastTime){
                return Boolean.FALSE;
            }
        }

        return Boolean.TRUE;
    }
    
    /**
     * Returns the sellable count for the record's own "skuId" under its "id", or 0 for a null
     * record.
     */
    public static long getSellAbleCount(JSONObject jTrialOn) throws Exception{
        if(jTrialOn==null){
            return 0;
        }
        String skuId = jTrialOn.optString("skuId");
        long sellableCount = IsoneModulesEngine.pskuService.getSellableCountFromMall(jTrialOn.optString("id"),skuId);
      return sellableCount;
    }

    /**
     * The skuId read here does not take part; the lookup always uses the fixed key
     * "SKU_ID_TRIALON". A null record gives 0.
     */
    public static long getOnceMustBuyCount(JSONObject jTrialOn) throws Exception{
        if(jTrialOn==null){
            return 0;
        }
        String skuId = jTrialOn.optString("skuId");
        long onceMustBuyCount = IsoneModulesEngine.pskuService
                .getOnceMustBuyCount(jTrialOn.optString("id"), "SKU_ID_TRIALON");
        return onceMustBuyCount;
    }

    /**
     * A null record counts as deleted, so the publish and state checks stop early on it. A missing
     * "isDeleted" key reads as false.
     */
    public static boolean isDelete(JSONObject jTrialOn){
        if(jTrialOn==null){
            return true;
        }
        return jTrialOn.optBoolean("isDeleted");
    }

    public static boolean isPublished(JSONObject jTrialOn){
        String publishState = jTrialOn.optString("publishState");
        if (StringUtils.isNotBlank(publishState) && publishState.equals("1")) {
           return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 是否满足单笔最少购买件数
     * @param jTrialOn
     * @param buyCount
     * @return
     */
    public static boolean isMatchOnceMustBuyCount(JSONObject jTrialOn,long buyCount) throws Exception{
        // Passes when buyCount reaches the minimum. For example, a minimum of 2 with a buyCount of
        // 2 is true. A null record gives a minimum of 0, so any non-negative count passes.
        long onceBuyCount = TrialOnUtil.getOnceMustBuyCount(jTrialOn);
        return onceBuyCount<=buyCount;
    }
    /**
     * 是否满足库存允许的最大购买件数
     * @param jTrialOn
     * @param buyCount
     * @return
     */
    public static boolean isMatchSellAbleCount(JSONObject jTrialOn,long buyCount) throws Exception{
        // A null record gives a count of 0, so only a buyCount of zero or below passes.
        long sellAbleCount = TrialOnUtil.getSellAbleCount(jTrialOn);
        return sellAbleCount>=buyCount;
    }

    public static boolean  isRightPrice(JSONObject jTrialOn) throws Exception{
        if(jTrialOn==null){
            return Boolean.FALSE;
        }
        //安全价
        long lPrice = getTrialOnLPrice(jTrialOn);
        long lSecPrice = getTrialOnLSecurityPrice(jTrialOn);
        if(lPrice>0 && lPrice>=lSecPrice){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * A null record gives "0.00", while a missing "price" key gives an empty string.
     */
    public static String getTrialOnPrice(JSONObject jTrialOn) throws Exception{
            if(jTrialOn==null){
                return "0.00";
            }
            return jTrialOn.optString("price");
    }

    /**
     * Same defaults as getTrialOnPrice, but read from "securitySellPrice".
     */
    public static String getTrialOnSecurityPrice(JSONObject jTrialOn) throws Exception{
        if(jTrialOn==null){
            return "0.00";
        }
        return jTrialOn.optString("securitySellPrice");
    }
    public static long getTrialOnLPrice(JSONObject jTrialOn) throws Exception{
            if(jTrialOn==null){
                return 0;
            }
            return PriceUtil.multiply100(getTrialOnPrice(jTrialOn));
    }
    public static long getTrialOnLSecurityPrice(JSONObject jTrialOn) throws Exception{
        if(jTrialOn==null){
            return 0;
        }
        return PriceUtil.multiply100(getTrialOnSecurityPrice(jTrialOn));
    }

    /**
     * A null record returns null, as does a blank "productId"; otherwise the product comes from
     * productService.
     */
    public static JSONObject getTrialOnProduct(JSONObject jTrialOn) throws Exception{
        if(jTrialOn==null){
            return jTrialOn;
        }
        String productId = jTrialOn.optString("productId");
        if(StringUtils.isBlank(productId)){
            return null;
        }
        return IsoneModulesEngine.productService.getProduct(productId);
    }

    /**
     * 如果返回true表示异常 false表示正常
     * @param jTrialOn
     * @param skuId
     * @param buyCount
     * @return
     * @throws Exception
     */
    public static boolean checkMatchSellAbleCount(JSONObject jTrialOn,String skuId,long buyCount) throws Exception{
        // The error flag starts as true and is cleared only when the result of checkCanBuyTrialOn
        // is non-empty, carries no true "hasErr", and both counts cover buyCount. For example,
        // skuSellableCount 5, sellableCount 3 and buyCount 4 keep the error.
        boolean hasErr = Boolean.TRUE;
        JSONObject sellAbleCountObj  = TrialOnFunction.checkCanBuyTrialOn(jTrialOn, skuId);
        if(sellAbleCountObj==null|| sellAbleCountObj.length()==0){
            return hasErr;
        }else{
            hasErr = sellAbleCountObj.optBoolean("hasErr");
            if(hasErr){
                return hasErr;
            }
             long skuSellableCount = sellAbleCountObj.optLong("skuSellableCount");
             long sellAbleCount = sellAbleCountObj.optLong("sellableCount");
            if(skuSellableCount>=buyCount && sellAbleCount>=buyCount){
                hasErr = Boolean.FALSE;
            }
            return hasErr;
        }
    }


    public static void setTrialOnPos(JSONObject jsonObject,String columnId) throws Exception {
        String listName = "";
        // A blank columnId and the column "col_m_Promotional_012", compared ignoring case, both
        // use the merchant-wide list name. Any other column uses its own list.
        if(StringUtils.isBlank(columnId) || StringUtils.equalsIgnoreCase(columnId,"col_m_Promotional_012")){
            listName = IsoneModulesEngine.trialOnService.getListName(jsonObject.optString("merchantId"));
        }else{
            listName = IsoneModulesEngine.trialOnService.getListNameByColumn(columnId,jsonObject.optString("merchantId"));
        }
      // The position of the record's "id" within the chosen list is stored as a string under
      // "pos".
      int pos = IsoneModulesEngine.trialOnService.getPos(jsonObject.optString("id"),listName);
      jsonObject.put("pos",String.valueOf(pos));
    }
    
}

/*
 * Helpers that read and derive state for panic-buy records held as JSON objects. Each record
 * carries a buyTime string of two epoch-millisecond timestamps joined by a dash, plus fields such
 * as publishState, isDeleted and timeType. Most time methods split buyTime and compare both ends
 * with System.currentTimeMillis(). They then return a code or a count of seconds, or write state,
 * countdown and sellable-count fields back into the same object. When timeType is "0" the sale
 * runs daily, so chang2nowday and isDateTimeMatch move the start and end times of day onto today's
 * date. Stock figures come from the sell-count service and the SKU inventory helper, and the list
 * methods filter movements, group them by start date and sort them for display.
 */
package net.taltevan.isone.modules.panicbuy;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.CommonFunctions;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.price.SkuUtil;
import net.taltevan.isone.modules.product.inventory.ProductInventoryHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PanicBuyUtil {

    /**
     * Stores the panic buy's own remaining counter, fetched with scope "all" and counter name
     * "panicbuyCount", as a string under sellableCount. Unlike the one-argument overload, it does
     * not cap the counter by SKU inventory.
     */
    public static void getSellableCount(JSONObject jPanicBuy, String panicbuyId) throws Exception {
        String merchantId = jPanicBuy.optString("merchantId");
        String skuId = jPanicBuy.optString("skuId");
        long sellableCountP = IsoneModulesEngine.sellCountService.getSellCount(merchantId, panicbuyId, "all", "panicbuyCount");
        jPanicBuy.put("sellableCount", String.valueOf(sellableCountP));
    }

    //秒杀商品可销售的数量=min(秒杀商品限制购买的数量,商品可销售的数量-抢购独立销量)
    public static void getSellableCount(JSONObject jPanicBuy) throws Exception {
        // Writes min(panic-buy counter, SKU stock left after reserved sales) into sellableCount.
        // Example: two SKUs with quantity 5 and 3 and securitySellableCount 2 and 0 give 8 - 2 =
        // 6, so a counter of 10 is lowered to 6 and a counter of 4 stays 4. When skuIds matches no
        // SKU nothing is written, so any sellableCount already in the object is kept.
        String merchantId = jPanicBuy.optString("merchantId");
        String productId = jPanicBuy.optString("productId");
        String skuIds = jPanicBuy.optString("skuIds");
        String panicbuyId = jPanicBuy.optString("id");

        // The counter is read first so the inventory total below can only lower it.
        long sellableCountP = IsoneModulesEngine.sellCountService.getSellCount(merchantId, panicbuyId, "all", "panicbuyCount");

        long sellCount = 0;
        long securitySellCount = 0;
        List<JSONObject> skus = SkuUtil.getSkusByIds(productId, skuIds);
        if (skus.size() > 0) {
            JSONObject jInventories = ProductInventoryHelper.getSkuInventory(merchantId, productId, skus);
            // Each map value is cast to a JSONObject holding quantity and securitySellableCount;
            // summing across entries treats all selected SKUs as one pool.
            Map jInventoriesMap = jInventories.getObjectMap();
            Iterator it = jInventoriesMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                JSONObject value = (JSONObject) entry.getValue();
                sellCount += value.optLong("quantity");//总商品可销售的数量
                securitySellCount += value.optLong("securitySellableCount");//独立销售的数量
            }

            //商品可销售的数量=总商品可销售的数量-独立销售的数量，独立销售的数量为负数时按0处理
            if (securitySellCount < 0) securitySellCount = 0;
            // A negative reserved total was clamped to zero just above, so it can never raise the
            // sellable amount.
            sellCount = sellCount - securitySellCount;

            //原始商品可销售数量可以是负数 所以要先判断是否大于0
            sellCount = sellCount < 0 ? 0 : sellCount;
            // This only ever lowers the counter; an inventory larger than the counter leaves the
            // counter as the limit.
            if (sellableCountP > sellCount) {
                sellableCountP = sellCount;
            }
            jPanicBuy.put("sellableCount", String.valueOf(sellableCountP));
        }

    }

    /**
     * Fetches the counter named onceMustBuyPanicbuyCount for this panic buy and stores it as a
     * string under onceMustBuyCount, which getOnceMustBuyCount(JSONObject) and
     * isMatchOnceMustBuyCount read later.
     */
    public static void getOnceMustBuyCount(JSONObject jPanicBuy, String panicbuyId) throws Exception {
        String merchantId = jPanicBuy.optString("merchantId");
        String skuId = jPanicBuy.optString("skuId");
        long onceMustBuyCount = IsoneModulesEngine.sellCountService.getSellCount(merchantId, panicbuyId, "all", "onceMustBuyPanicbuyCount");
        jPanicBuy.put("onceMustBuyCount", String.valueOf(onceMustBuyCount));
    }

    /**
     * Returns the sized image of the first picture in dynamic attribute attr_10000, or the passed
     * productLogo when dynaAttrs, that attribute or its first picture is missing. The fallback is
     * also handed to getRelatedSizeImage. If the attribute exists without a value array,
     * getJSONArray throws.
     */
    public static String getProductLogo(JSONObject dynaAttrs, String size, String productLogo) throws Exception {
        JSONObject attrValue = null;
        if (dynaAttrs != null) {
            attrValue = dynaAttrs.optJSONObject("attr_10000");
            if (attrValue != null) {
                JSONArray picList = attrValue.getJSONArray("value");
                JSONObject jLogo = picList.optJSONObject(0);
                if (jLogo != null) {
                    productLogo = CommonFunctions.getRelatedSizeImage(jLogo, size, productLogo);
                }
            }
        }
        return productLogo;
    }

    /**
     * Returns whole seconds until the end while the sale is running, seconds until the start
     * before it begins, and 0 afterwards. Both comparisons are strict, so a current time exactly
     * equal to start or end also yields 0. Integer division truncates, so 1999 ms left becomes 1
     * second.
     */
    public static long getTodayPanicBuyEndTime(JSONObject jPanicBuy) throws Exception {
        String buyTime = jPanicBuy.optString("buyTime");//1444665600000-1444665600000

        // buyTime needs a dash with a number on each side: a missing second part throws
        // ArrayIndexOutOfBoundsException and a non-numeric part throws NumberFormatException.
        String[] btData = buyTime.split("-");
        long start = Long.parseLong(btData[0]);
        long last = Long.parseLong(btData[1]);
        long time = System.currentTimeMillis();
        if (time > start && time < last) {
            long entTime = (last - time) / 1000;
            return entTime;
        } else if (time < start) {
            return (start - time) / 1000;
        } else {
            return 0L;
        }
    }

    /**
     * Writes state (onPanic, unStart or over) and countdown fields in seconds into the object. The
     * overall range is checked first and, for timeType "0", today's daily window inside it. For
     * timeType "1" the whole range counts as one continuous sale.
     */
    public static void setPanicBuyEndTime(JSONObject jPanicBuy) throws Exception {
        String buyTime = jPanicBuy.optString("buyTime");//1444665600000-1444665600000
        String timeType = jPanicBuy.optString("timeType");
        String[] btData = buyTime.split("-");
        long start = Long.parseLong(btData[0]);
        long last = Long.parseLong(btData[1]);
        long time = System.currentTimeMillis();
        if (time > start && time < last) {
            long entTime = (last - time) / 1000;

            // In daily mode the overall range only decides whether the sale is active on some day;
            // the onPanic, unStart and over states then come from today's window.
            if (timeType.equals("0")) {
                //按天处理
                entTime = (chang2nowday(last) - time) / 1000;
                // Example: a range spanning several days, starting at 10:00 and ending at 12:00.
                // At exactly 09:00 today the state is unStart with toBegin 3600 and entTime 7200,
                // the window length. At 11:00 it is onPanic with entTime 3600, and at 13:00 it is
                // over for today.
                if (time > chang2nowday(start) && time < chang2nowday(last)) {
                    jPanicBuy.put("state", "onPanic");
                    jPanicBuy.put("entTime", entTime);
                } else if (time < chang2nowday(start)) {
                    jPanicBuy.put("state", "unStart");
                    jPanicBuy.put("toBegin", ((chang2nowday(start) - time) / 1000));
                    jPanicBuy.put("entTime", ((chang2nowday(last) - chang2nowday(start)) / 1000));
                } else {
                    jPanicBuy.put("state", "over");
                }
                // isLastDay is true when today is the calendar date of the overall end, which
                // marks the final daily window.
                jPanicBuy.put("isLastDay", isLastDay(last));
            } else {
                jPanicBuy.put("state", "onPanic");
                jPanicBuy.put("entTime", entTime);
            }

        } else if (time < start) {
            // Before the overall start, toBegin counts to the first start. entTime is the daily
            // window length for timeType "0", the whole range for "1", and is not written for any
            // other value.
            long entTime = (start - time) / 1000;
            jPanicBuy.put("state", "unStart");
            jPanicBuy.put("toBegin", entTime);
            if (timeType.equals("0")) {
                jPanicBuy.put("entTime", (chang2nowday(last) - chang2nowday(start)) / 1000);
            }
            if (timeType.equals("1")) {
                jPanicBuy.put("entTime", (last - start) / 1000);
            }
        } else {
            jPanicBuy.put("state", "over");
        }
    }

    /**
     * Gives the same countdown as getTodayPanicBuyEndTime while running, but returns -1 before the
     * start instead of the seconds to it. 0 means over, including a time exactly at either
     * boundary.
     */
    public static long getPanicBuyEndTime(JSONObject jPanicBuy) throws Exception {
        String buyTime = jPanicBuy.optString("buyTime");//1444665600000-1444665600000

        String[] btData = buyTime.split("-");
        long start = Long.parseLong(btData[0]);
        long last = Long.parseLong(btData[1]);
        long time = System.currentTimeMillis();
        if (time > start && time < last) {
            long entTime = (last - time) / 1000;
            return entTime;
        } else if (time < start) {
            return -1L; //未开始
        } else {
            return 0L;
        }
    }

    /**
     * Returns 1 when today's local date equals the start or end date, or the current time lies
     * strictly inside the range, and 0 otherwise. The date check makes the whole start day count,
     * even hours before the start time; isCanPublish relies on this to show a sale on its opening
     * day.
     */
    public static long getPanicBuyEndTimeByDay(JSONObject jPanicBuy) throws Exception {
        String buyTime = jPanicBuy.optString("buyTime");//1444665600000-1444665600000

        String[] btData = buyTime.split("-");
        long start = Long.parseLong(btData[0]);
        long last = Long.parseLong(btData[1]);
        long time = System.currentTimeMillis();

        Calendar cal = Calendar.getInstance();
        // Dates are compared as yyyyMMdd strings in the default time zone, so two instants on the
        // same local day compare equal.
        String now = (new SimpleDateFormat("yyyyMMdd")).format(cal.getTime());
        cal.setTimeInMillis(start);
        String sta = (new SimpleDateFormat("yyyyMMdd")).format(cal.getTime());
        cal.setTimeInMillis(last);
        String end = (new SimpleDateFormat("yyyyMMdd")).format(cal.getTime());

        if (now.equals(sta) || now.equals(end)) {
            return 1;
        } else if ((start < time && time < last)) {
            return 1;
        } else {
            return 0L;
        }
    }

    /**
     * True only when today is the start date or the end date. A day strictly between them returns
     * false, unlike getPanicBuyEndTimeByDay, which also accepts those days.
     */
    public static boolean isDateMatch(JSONObject jPanicBuy) {
        String buyTime = jPanicBuy.optString("buyTime");//1444665600000-1444665600000

        String[] btData = buyTime.split("-");
        long start = Long.parseLong(btData[0]);
        long last = Long.parseLong(btData[1]);
        long time = System.currentTimeMillis();

        Calendar cal = Calendar.getInstance();
        String now = (new SimpleDateFormat("yyyyMMdd")).format(cal.getTime());
        cal.setTimeInMillis(start);
        String sta = (new SimpleDateFormat("yyyyMMdd")).format(cal.getTime());
        cal.setTimeInMillis(last);
        String end = (new SimpleDateFormat("yyyyMMdd")).format(cal.getTime());

        if (now.equals(sta) || now.equals(end)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the truncated seconds until the start, or -1 once the start has been reached or
     * passed; only the first part of buyTime is read.
     */
    public static long getPanicBuyUnStartTime(JSONObject jPanicBuy) throws Exception {
        String buyTime = jPanicBuy.optString("buyTime");//1444665600000-1444665600000

        String[] btData = buyTime.split("-");
        long start = Long.parseLong(btData[0]);
        long time = System.currentTimeMillis();
        if (start > time) {
            long leftTime = (start - time) / 1000;
            return leftTime;
        } else {
            return -1L;
        }
    }

    /**
     * Compares times of day only, ignoring dates, by reducing each instant to its offset from the
     * start of its own day. Returns 1 while the current time of day is strictly between the
     * start's and the end's, the gap in milliseconds (not seconds) when it is earlier than the
     * start's, and 0 otherwise.
     */
    public static long getPanicBuyEndTimeByHHmmss(JSONObject jPanicBuy) throws Exception {
        String buyTime = jPanicBuy.optString("buyTime");//1444665600000-1444665600000

        String[] btData = buyTime.split("-");
        long start = Long.parseLong(btData[0]);
        long last = Long.parseLong(btData[1]);
        long time = System.currentTimeMillis();

        // Each short date string is parsed back with pattern yyyy-MM-dd, which keeps only the date
        // part. Subtracting it leaves the milliseconds since that day began, e.g. 10:30:00 gives
        // 37800000.
        String sTime = DateUtil.getShortDate(new Date(start));
        String lTime = DateUtil.getShortDate(new Date(last));
        String tTime = DateUtil.getShortDate(new Date(time));
        Date sDate = DateUtil.getDateFormatByString(sTime, "yyyy-MM-dd");
        Date lDate = DateUtil.getDateFormatByString(lTime, "yyyy-MM-dd");
        Date tDate = DateUtil.getDateFormatByString(tTime, "yyyy-MM-dd");
        long tempTimeLow = start - sDate.getTime();
        long tempTimeHi = last - lDate.getTime();
        long tempTime = time - tDate.getTime();

        if (tempTime > tempTimeLow && tempTime < tempTimeHi) {
            return 1L;
        } else if (tempTime < tempTimeLow) {
            return tempTimeLow - tempTime;
        } else {
            return 0L;
        }
    }

    //获取秒杀状态 
    public static String getPanicBuyState(JSONObject jPanicBuy) throws Exception {
        // Returns "1" while running, "-1" after the end, and "0" otherwise, which covers both
        // before the start and a time exactly equal to start or end. Daily windows are not
        // considered.
        String buyTime = jPanicBuy.optString("buyTime");//1444665600000-1444665600000

        String[] btData = buyTime.split("-");
        long start = Long.parseLong(btData[0]);
        long last = Long.parseLong(btData[1]);
        long time = System.currentTimeMillis();
        if (time > start && time < last) {
            return "1";
        } else if (time > last) {
            return "-1";
        } else {
            return "0";
        }
    }

    //获取秒杀信息
    public static void getPanicState(JSONObject jPanicBuy) throws Exception {
        // Builds the full display state in one call. It refreshes sellableCount from inventory,
        // then writes begin, state and the countdowns toBegin and toEnd in seconds, plus end and
        // isLastDay where they apply. Unlike setPanicBuyEndTime, the boundary comparisons here are
        // inclusive, so a time exactly at start or end counts as inside the range.
        String buyTime = jPanicBuy.optString("buyTime");//1444665600000-1444665600000
        String timeType = jPanicBuy.optString("timeType");

        String[] btData = buyTime.split("-");
        long start = Long.parseLong(btData[0]);
        long last = Long.parseLong(btData[1]);
        long time = System.currentTimeMillis();

        String panicId = jPanicBuy.optString("id");
        String merchantId = jPanicBuy.optString("merchantId");
        String skuId = jPanicBuy.optString("skuId");
        // This must run before the state checks, because a stock of zero or less forces state to
        // over at the end. It reads SKU inventory, so each call goes to the inventory helper and
        // the sell-count service.
        getSellableCount(jPanicBuy);
        long sellableCount = jPanicBuy.optLong("sellableCount");

        jPanicBuy.put("begin", start);

        String state = null;
        String beginStr = DateUtil.getLongDate(chang2nowday(start));
        long t = time;
        String tStr = DateUtil.getLongDate(chang2nowday(last));
        // Every path assigns state: inside the range both timeType branches set it, and the two
        // checks below cover times before and after the range.
        if (time >= start && time <= last) {
            //按天处理
            if (timeType.equals("0")) {
                // For timeType "0", over means only that today's window has closed; end still
                // points at today's projected end time.
                if (time >= chang2nowday(start) && time <= chang2nowday(last)) {
                    state = "onPanic";
                    jPanicBuy.put("toEnd", (chang2nowday(last) - time) / 1000);
                    jPanicBuy.put("end", chang2nowday(last));
                } else if (time < chang2nowday(start)) {
                    state = "unStart";
                    jPanicBuy.put("toBegin", ((chang2nowday(start) - time) / 1000));
                    jPanicBuy.put("toEnd", ((chang2nowday(last) - chang2nowday(start)) / 1000));
                } else {
                    state = "over";
                    jPanicBuy.put("end", chang2nowday(last));
                }
                jPanicBuy.put("isLastDay", isLastDay(last));
            } else {
                state = "onPanic";
                jPanicBuy.put("end", last);
                jPanicBuy.put("toEnd", (last - time) / 1000);
            }
        }
        if (time > last) {
            state = "over";
        }
        if (time < start) {
            state = "unStart";
            jPanicBuy.put("toBegin", (start - time) / 1000);
            if (timeType.equals("0")) {
                jPanicBuy.put("toEnd", (chang2nowday(last) - chang2nowday(start)) / 1000);
            }
            if (timeType.equals("1")) {
                jPanicBuy.put("toEnd", (last - start) / 1000);
            }
        }
        // Being sold out overrides any time-based state, so an unStart or onPanic sale with
        // nothing left is shown as over.
        if (sellableCount <= 0) {
            state = "over";
        }
        jPanicBuy.put("state", state);
        // Writes back as a string the value read after getSellableCount.
        jPanicBuy.put("sellableCount", String.valueOf(sellableCount));
    }

    /**
     * True when the given instant falls on today's date as rendered by DateUtil.getShortDate;
     * callers pass the overall end to mark the final day.
     */
    public static boolean isLastDay(long time) {
        String s1 = DateUtil.getShortDate(time);
        String s2 = DateUtil.getShortDate(System.currentTimeMillis());
        if (s1.equals(s2)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves an instant onto today, keeping its hour, minute and second and taking the date from
     * the current time in the default time zone. The millisecond field is not set, so it carries
     * the current time's milliseconds. Example: a start of 10:00:00.000 on an earlier day, called
     * at 15:20:07.345 today, gives today at 10:00:00.345.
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
     * Returns the milliseconds since local midnight of the calendar's date, e.g. 10:30 gives
     * 37800000. The calendar passed in is changed: afterwards it holds midnight of that date.
     */
    public static long getOffTime(Calendar cal) throws Exception {
        long time = cal.getTimeInMillis();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);

        StringBuffer sb = new StringBuffer();
        sb.append(year);
        // Calendar.MONTH is zero-based, hence the +1; month and day are zero-padded so the string
        // always matches yyyyMMdd.
        if (month + 1 > 9) {
            sb.append(month + 1);
        } else {
            sb.append("0" + (month + 1));
        }

        if (day > 9) {
            sb.append(day);
        } else {
            sb.append("0" + day);
        }
        Date date = new SimpleDateFormat("yyyyMMdd").parse(sb.toString());
        cal.setTime(date);
        long sz = cal.getTimeInMillis();

        return time - sz;

    }

    /**
     * Gives the same codes as getPanicBuyState from the overall range only; timeType is not read.
     */
    public static String getPanicBuyStateByDay(JSONObject jPanicBuy) throws Exception {
        String buyTime = jPanicBuy.optString("buyTime");//1444665600000-1444665600000

        String[] btData = buyTime.split("-");
        long start = Long.parseLong(btData[0]);
        long last = Long.parseLong(btData[1]);
        long time = System.currentTimeMillis();
        if ((time > start && time < last)) {
            return "1";
        } else if (time > last) {
            return "-1";
        } else {
            return "0";
        }
    }

    /**
     * Returns the first part of buyTime as epoch milliseconds without comparing it with the
     * current time.
     */
    public static long getPanicBuyStartTime(JSONObject jPanicBuy) throws Exception {
        String buyTime = jPanicBuy.optString("buyTime");//1444665600000-1444665600000

        String[] btData = buyTime.split("-");
        long start = 0L;
        if (btData != null) {
            start = Long.parseLong(btData[0]);
        }
        return start;
    }

    /**
     * Returns the second part of buyTime as epoch milliseconds; a buyTime without a dash throws
     * ArrayIndexOutOfBoundsException.
     */
    public static long getPanicBuyLastTime(JSONObject jPanicBuy) throws Exception {
        String buyTime = jPanicBuy.optString("buyTime");//1444665600000-1444665600000

        String[] btData = buyTime.split("-");

        long last = 0L;
        if (btData != null) {
            last = Long.parseLong(btData[1]);
        }
        return last;
    }

    /**
     * True only when publishState is exactly "1".
     */
    public static boolean isPublish(JSONObject jPanicBuy) {
        String publishState = jPanicBuy.optString("publishState");

        if (StringUtils.isNotBlank(publishState) && publishState.equals("1")) {
            return true;
        }

        return false;
    }

    /**
     * A null record is reported as "0". A record without the field yields optString's empty
     * default, which callers comparing with "1" treat as not published.
     */
    public static String getPublishState(JSONObject jPanicBuy) {
        if (jPanicBuy == null) {
            return "0";
        }
        return jPanicBuy.optString("publishState");
    }

    /**
     * True only for a record that is not deleted, has publishState "1", has not passed its end,
     * and still has a positive panic-buy counter. A sale that has not started yet can still pass.
     * Any exception, such as an unparsable buyTime or a service failure, is printed and gives
     * false.
     */
    public static boolean isCanPublished(JSONObject jPanicBuy) {
        //判定是不是已经删除了
        try {
            if (isDelete(jPanicBuy))
                return false;

            //判定是否上下架
            String publishState = getPublishState(jPanicBuy);
            if (!publishState.equals("1"))
                return false;

            String buyTime = jPanicBuy.optString("buyTime");//1444665600000-1444665600000
            String[] btData = buyTime.split("-");
            long start = Long.parseLong(btData[0]);
            long last = Long.parseLong(btData[1]);
            long now = System.currentTimeMillis();

            //过期了
            if (now > last)
                return false;

            String panicId = jPanicBuy.optString("id");
            String merchantId = jPanicBuy.optString("merchantId");
            String skuId = jPanicBuy.optString("skuId");

            //商品是否可售
            long sellableCount = IsoneModulesEngine.sellCountService.getSellCount(merchantId, panicId, "all", "panicbuyCount");
            // Only the panic-buy counter is checked here, not the SKU inventory used by
            // getSellableCount(JSONObject).
            if (sellableCount > 0) {
                return true;
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Like isCanPublished, but checks the day instead of the stock. It passes when
     * getPanicBuyEndTimeByDay returns 1, that is, on the start or end date or at any time inside
     * the range, so an expired sale whose end date is today still passes. Exceptions are printed
     * and give false.
     */
    public static boolean isCanPublish(JSONObject jPanicBuy) {
        //判定是不是已经删除了
        try {
            if (isDelete(jPanicBuy))
                return false;

            //判定是否上下架
            String publishState = getPublishState(jPanicBuy);
            if (!publishState.equals("1"))
                return false;

            long endTime = getPanicBuyEndTimeByDay(jPanicBuy);
            if (endTime >= 1) {
                return true;
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Maps a record to isDeleted, isPublishDown, isExpired or normal, checked in that order; any
     * exception gives Unknown. A sale not yet started gets -1 from getPanicBuyEndTime and so
     * counts as normal, while a time exactly at start or end gets 0 and counts as isExpired.
     */
    public static String getState(JSONObject jPanicBuy) {
        try {
            if (isDelete(jPanicBuy))
                return "isDeleted";

            //判定是否上下架
            String publishState = getPublishState(jPanicBuy);
            if (!publishState.equals("1"))
                return "isPublishDown";

            long endTime = getPanicBuyEndTime(jPanicBuy);
            if (endTime == 0L)
                return "isExpired";

            return "normal";
        } catch (Exception e) {
            e.printStackTrace();
            return "Unknown";
        }
    }

    public static JSONObject getBuyRule(JSONObject jPanicBuy) {
        return jPanicBuy.optJSONObject("buyRule");
    }

    /**
     * Returns the value field of the title1 object, or an empty string when the record or title1
     * is missing.
     */
    public static String getTitle(JSONObject jPanicBuy) throws Exception {
        String result = "";
        if (jPanicBuy != null) {
            JSONObject jTitle = jPanicBuy.optJSONObject("title1");
            if (jTitle != null) {
                result = jTitle.optString("value");
            }
        }
        return result;
    }


    /**
     * Copies the plain and styled titles onto the record under title and htmlTitle, each only when
     * non-blank, and returns the same object.
     */
    public static JSONObject setPanicBuyTitle(JSONObject jPanicBuy) throws Exception {
        if (jPanicBuy != null) {
            String title = getTitle(jPanicBuy);
            String htmlTitle = getHtmlTitle(jPanicBuy);
            if (StringUtils.isNotBlank(title))
                jPanicBuy.put("title", title);
            if (StringUtils.isNotBlank(htmlTitle))
                jPanicBuy.put("htmlTitle", htmlTitle);
        }
        return jPanicBuy;
    }

    /**
     * Wraps the title1 value in a span with an inline color when both the value and style.color
     * are non-blank; otherwise returns the plain value or an empty string.
     */
    public static String getHtmlTitle(JSONObject jPanicBuy) throws Exception {
        String result = "";
        String color = "";
        if (jPanicBuy != null) {
            JSONObject jTitle = jPanicBuy.optJSONObject("title1");
            if (jTitle != null) {
                result = jTitle.optString("value");
                JSONObject jStyle = jTitle.optJSONObject("style");
                if (jStyle != null) {
                    color = jStyle.optString("color");
                }
            }
        }

        if (StringUtils.isNotBlank(result) && StringUtils.isNotBlank(color)) {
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
     * Returns totals for buying amount units of one panic buy: unit price times amount, with
     * formatted copies from PriceUtil.getMoneyValue. Example: price 1999 and amount "3" give
     * totalProductPrice 5997. A missing panic buy leaves the product total at 0, and
     * totalSavedPrice stays 0 in every case.
     */
    public static JSONObject statPanicBuyPrice(String panicBuyId, String amount) throws Exception {

        JSONObject stat = new JSONObject();

        long totalProductPrice = 0;
        long totalSavedPrice = 0;

        JSONObject jPanicBuyProduct = IsoneModulesEngine.panicBuyService.getPanicBuy(panicBuyId);
        if (jPanicBuyProduct != null) {
            long unitPrice = jPanicBuyProduct.optLong("price");
            // amount is parsed with Integer.parseInt, so a non-numeric amount throws
            // NumberFormatException; the multiplication is done in long.
            totalProductPrice = unitPrice * Integer.parseInt(amount);
        }
        stat.put("totalProductPrice", totalProductPrice);
        stat.put("formatTotalProductPrice", PriceUtil.getMoneyValue(totalProductPrice));
        stat.put("totalSavedPrice", totalSavedPrice);
        stat.put("formatTotalSavedPrice", PriceUtil.getMoneyValue(totalSavedPrice));

        return stat;
    }

    /**
     * 活动是否在持续期
     */
    public static boolean isDateTimeMatch(JSONObject jMovement) throws Exception {
        // True when the current time lies within the overall range, both ends inclusive, and, for
        // timeType "0", also within today's daily window. The window is built by copying today's
        // year, month and day onto the start and end instants, so their hour, minute, second and
        // millisecond are kept exactly, unlike in chang2nowday. Example: start at 10:00 and end at
        // 12:00 on dates around today give true at 11:00 and false at 13:00.
        String buyTime = jMovement.optString("buyTime");//1444665600000-1444665600000
        String timeType = jMovement.optString("timeType");
        String[] beTime = buyTime.split("-");
        long start = Long.parseLong(beTime[0]);
        long last = Long.parseLong(beTime[1]);
        long cur = System.currentTimeMillis();
        if (cur < start) {
            return Boolean.FALSE;
        }
        if (cur > last) {
            return Boolean.FALSE;
        }

        if (StringUtils.isNotBlank(timeType) && timeType.equals("0")) {  //活动是按天进行的
            Calendar curCalendar = Calendar.getInstance();
            curCalendar.setTimeInMillis(cur);

            int dayOfMonth = curCalendar.get(Calendar.DATE);
            int month = curCalendar.get(Calendar.MONTH);
            int year = curCalendar.get(Calendar.YEAR);

            // Calendar field sets are resolved only on getTimeInMillis, so the order of setting
            // date, month and year does not change the result.
            curCalendar.setTimeInMillis(last);
            curCalendar.set(Calendar.DATE, dayOfMonth);
            curCalendar.set(Calendar.MONTH, month);
            curCalendar.set(Calendar.YEAR, year);
            long lastTime = curCalendar.getTimeInMillis();

            curCalendar.setTimeInMillis(start);
            curCalendar.set(Calendar.DATE, dayOfMonth);
            curCalendar.set(Calendar.MONTH, month);
            curCalendar.set(Calendar.YEAR, year);
            long beginTime = curCalendar.getTimeInMillis();
            if (cur < beginTime) {
                return Boolean.FALSE;
            }
            if (cur > lastTime) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Reads the sellableCount field stored by getSellableCount; returns 0 for a null record or a
     * missing field.
     */
    public static long getSellAbleCount(JSONObject jMovement) throws Exception {
        if (jMovement == null) {
            return 0;
        }

        return jMovement.optLong("sellableCount");
    }

    /**
     * Reads the onceMustBuyCount field stored by getOnceMustBuyCount(JSONObject, String); returns
     * 0 for a null record.
     */
    public static long getOnceMustBuyCount(JSONObject jMovement) throws Exception {
        if (jMovement == null) {
            return 0;
        }

        return jMovement.optLong("onceMustBuyCount");
    }

    /**
     * A null record counts as deleted, so checks such as isCanPublish reject it before touching
     * its fields.
     */
    public static boolean isDelete(JSONObject jMovement) {
        if (jMovement == null) {
            return true;
        }

        return jMovement.optBoolean("isDeleted");
    }

    /**
     * True only when publishState is exactly "1"; unlike getPublishState, it expects a non-null
     * record.
     */
    public static boolean isPublished(JSONObject jMovement) {
        //判定是否上下架
        String publishState = jMovement.optString("publishState");
        if (StringUtils.isNotBlank(publishState) && publishState.equals("1")) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    /**
     * Passes when buyCount does not exceed the stored onceMustBuyCount; for example, a stored 5
     * accepts 5 and rejects 6.
     */
    public static boolean isMatchOnceMustBuyCount(JSONObject jMovement, long buyCount) throws Exception {
        long onceBuyCount = getOnceMustBuyCount(jMovement);

        return onceBuyCount >= buyCount;
    }

    /**
     * Passes when buyCount does not exceed the stored sellableCount. With no stored count 0 is
     * used, so only a buyCount of 0 or less passes.
     */
    public static boolean isMatchSellAbleCount(JSONObject jMovement, long buyCount) throws Exception {
        long sellAbleCount = getSellAbleCount(jMovement);

        return sellAbleCount >= buyCount;
    }

    /**
     * True when the sale price is positive and not below securitySellPrice, both converted by
     * PriceUtil.multiply100 before comparing; false for a null record.
     */
    public static boolean isRightPrice(JSONObject jMovement) throws Exception {
        if (jMovement == null) {
            return Boolean.FALSE;
        }

        long lPrice = getLPrice(jMovement);
        long lSecPrice = getLSecurityPrice(jMovement);

        if (lPrice > 0 && lPrice >= lSecPrice) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    /**
     * Returns "0.00" for a null record, otherwise the raw price string, which is empty when the
     * field is missing.
     */
    public static String getPrice(JSONObject jMovement) throws Exception {
        if (jMovement == null) {
            return "0.00";
        }

        return jMovement.optString("price");
    }

    public static String getSecurityPrice(JSONObject jMovement) throws Exception {
        if (jMovement == null) {
            return "0.00";
        }

        return jMovement.optString("securitySellPrice");
    }

    public static long getLPrice(JSONObject jMovement) throws Exception {
        if (jMovement == null) {
            return 0L;
        }

        return PriceUtil.multiply100(getPrice(jMovement));
    }

    public static long getLSecurityPrice(JSONObject jMovement) throws Exception {
        if (jMovement == null) {
            return 0L;
        }

        return PriceUtil.multiply100(getSecurityPrice(jMovement));
    }

    /**
     * Loads the product named by productId through the product service; returns null for a null
     * record or a blank productId.
     */
    public static JSONObject getProduct(JSONObject jMovement) throws Exception {
        if (jMovement == null) {
            return jMovement;
        }

        String productId = jMovement.optString("productId");
        if (StringUtils.isBlank(productId)) {
            return null;
        }

        return IsoneModulesEngine.productService.getProduct(productId);
    }

    /**
     * Returns the raw limitBuyNumber field, or 0 when it is absent or the record is null.
     */
    public static long getLimitBuyNumber(JSONObject jMovement) throws Exception {
        if (jMovement == null) {
            return 0L;
        }

        return jMovement.optLong("limitBuyNumber");
    }

    /**
     * Returns the raw limitBuyCount field, or 0 when it is absent or the record is null.
     */
    public static long getLimitBuyCount(JSONObject jMovement) throws Exception {
        if (jMovement == null) {
            return 0L;
        }

        return jMovement.optLong("limitBuyCount");
    }

    /**
     * Orders records by ascending pos; a missing pos is read as 0.
     */
    static class PosComparator implements Comparator {
        //overWrite comparator interface method
        @Override
        public int compare(Object o1, Object o2) {
            JSONObject r1 = (JSONObject) o1;
            JSONObject r2 = (JSONObject) o2;
            Integer pos1 = r1.optInt("pos");
            Integer pos2 = r2.optInt("pos");
            return pos1.compareTo(pos2);
        }
    }

    /**
     * Orders records by ascending start milliseconds from buyTime; a record without a parsable
     * buyTime makes the sort throw.
     */
    static class BuyTimeComparator implements Comparator {
        //overWrite comparator interface method
        @Override
        public int compare(Object o1, Object o2) {
            JSONObject r1 = (JSONObject) o1;
            JSONObject r2 = (JSONObject) o2;

            String buyTime1 = r1.optString("buyTime");
            String buyTime2 = r2.optString("buyTime");
            Long beginTime1 = Long.parseLong(buyTime1.split("-")[0]);
            Long beginTime2 = Long.parseLong(buyTime2.split("-")[0]);
            return beginTime1.compareTo(beginTime2);
        }
    }


    /**
     * @return 今天可以购买的秒杀商品；如果为空，则取最近一天的秒杀商品
     */
    public static List<JSONObject> getFirstMovements(List<JSONObject> movements) {
        // Sorts the caller's list in place by start time, then keeps every record that
        // isCanPublish accepts. If none qualify, it falls back to the published, undeleted records
        // whose start date is after today. These are grouped by yyyyMMdd start date in a TreeMap,
        // and the earliest date's group is taken, since those strings sort chronologically. The
        // result is finally sorted by pos, and an empty list comes back when nothing qualifies.
        List<JSONObject> result = new Vector<JSONObject>();

        if (null == movements || movements.size() == 0) {
            return result;
        }

        //保存还可以购买的秒杀
        List<JSONObject> tempResult = new Vector<JSONObject>();

        //根据购买时间进行排序
        Collections.sort(movements, new BuyTimeComparator());

        //当前时间
        long nowL = System.currentTimeMillis();
        // now is today's date at the start of the day, made by formatting as yyyyMMdd and parsing
        // back, so the comparisons below work by date only.
        Timestamp nowST = new Timestamp(nowL);
        String nowS = DateUtil.getStringDate(nowST, "yyyyMMdd"); //当前日期
        Timestamp now = DateUtil.getDateTimeFormatByString(nowS, "yyyyMMdd");

        for (JSONObject jMovement : movements) {
            if (null == jMovement) {
                continue;
            }
            //可以购买的秒杀
            if (isCanPublish(jMovement)) {
                tempResult.add(jMovement);
            }
        }

        //如果今天没有可以购买的秒杀商品
        TreeMap<String, List<JSONObject>> tempMap = new TreeMap<String, List<JSONObject>>();
        List<JSONObject> tempMovements = new Vector<JSONObject>();
        if (tempResult.size() == 0) {
            for (JSONObject jMovement : movements) {
                if (null == jMovement) {
                    continue;
                }
                //是否删除
                if (isDelete(jMovement)) {
                    continue;
                }

                //是否上下架
                String publishState = getPublishState(jMovement);
                if (!publishState.equals("1"))
                    continue;

                String buyTime = jMovement.optString("buyTime");//1444665600000-1444665600000
                String[] btData = buyTime.split("-");

                long startL = Long.parseLong(btData[0]);
                Timestamp startST = new Timestamp(startL);
                String startS = DateUtil.getStringDate(startST, "yyyyMMdd"); //开始日期

                long endL = Long.parseLong(btData[1]);
                Timestamp endST = new Timestamp(endL);
                String endS = DateUtil.getStringDate(endST, "yyyyMMdd"); //结束日期

                Timestamp startTime = DateUtil.getDateTimeFormatByString(startS, "yyyyMMdd");
                Timestamp endTime = DateUtil.getDateTimeFormatByString(endS, "yyyyMMdd");
                // Skips records that start before today, end today or earlier, or end before they
                // start. A record starting today would already have passed isCanPublish, so in
                // practice the fallback holds future start dates.
                if (startTime.before(now) || endTime.before(now) || endTime.equals(now) || endTime.before(startTime)) {
                    continue;
                } else {
                    if (tempMap.get(startS) == null) {
                        tempMovements = new Vector<JSONObject>();
                        tempMovements.add(jMovement);
                        tempMap.put(startS, tempMovements);
                    } else {
                        tempMovements = tempMap.get(startS);
                        tempMovements.add(jMovement);
                        tempMap.put(startS, tempMovements);
                    }
                }
            }
            if (tempMap.size() == 0) {
                return result;
            }
            // Only the first value of the TreeMap, the group for the earliest start date, is used.
            Collection c = tempMap.values();
            Iterator iterator = c.iterator();
            if (iterator.hasNext()) {
                List<JSONObject> jMovements = (List<JSONObject>) iterator.next();
                tempResult = jMovements;
            }

            result = tempResult;
        }

        // This also covers the normal path, where tempResult holds the isCanPublish matches. The
        // sort by pos is stable, so records with the same pos keep their start-time order.
        result = tempResult;

        //根据序号进行排序
        Collections.sort(result, new PosComparator());

        return result;
    }

    /**
     * Returns published, undeleted records whose start date is after today and whose end date is
     * after today and not before the start, sorted by pos. Records returned by getFirstMovements
     * are excluded. When getFirstMovements fell back to the earliest future day, that day's
     * records are left out here, so the list begins at a later date.
     */
    public static List<JSONObject> getNextMovements(List<JSONObject> movements) {
        List<JSONObject> result = new Vector<JSONObject>();

        if (null == movements || movements.size() == 0) {
            return result;
        }

        //保存还可以购买的秒杀
        List<JSONObject> tempResult = new Vector<JSONObject>();

        //根据购买时间进行排序
        Collections.sort(movements, new BuyTimeComparator());

        //当前时间
        long nowL = System.currentTimeMillis();
        Timestamp nowST = new Timestamp(nowL);
        String nowS = DateUtil.getStringDate(nowST, "yyyyMMdd"); //当前日期
        Timestamp now = DateUtil.getDateTimeFormatByString(nowS, "yyyyMMdd");

        // Called after the sort above; it sorts the same list again by the same key, which leaves
        // the order unchanged.
        List<JSONObject> firstMovements = getFirstMovements(movements);
        for (JSONObject jMovement : movements) {
            if (null == jMovement) {
                continue;
            }
            //是否删除
            if (isDelete(jMovement)) {
                continue;
            }

            //是否上下架
            String publishState = getPublishState(jMovement);
            if (!publishState.equals("1"))
                continue;

            String buyTime = jMovement.optString("buyTime");//1444665600000-1444665600000
            String[] btData = buyTime.split("-");

            long startL = Long.parseLong(btData[0]);
            Timestamp startST = new Timestamp(startL);
            String startS = DateUtil.getStringDate(startST, "yyyyMMdd"); //开始日期

            long endL = Long.parseLong(btData[1]);
            Timestamp endST = new Timestamp(endL);
            String endS = DateUtil.getStringDate(endST, "yyyyMMdd"); //结束日期

            // Unlike the fallback in getFirstMovements, a start date equal to today is also
            // skipped, so only strictly future start dates remain.
            Timestamp startTime = DateUtil.getDateTimeFormatByString(startS, "yyyyMMdd");
            Timestamp endTime = DateUtil.getDateTimeFormatByString(endS, "yyyyMMdd");

            //剔除掉过期的日期
            if (startTime.before(now) || startTime.equals(now) || endTime.before(now) || endTime.equals(now)
                    || endTime.before(startTime) || firstMovements.contains(jMovement)) {
                continue;
            } else {
                tempResult.add(jMovement);
            }
        }

        // The final sort by pos is stable, so start-time order is kept among equal pos values.
        if (tempResult.size() > 0) {
            result = tempResult;
        }

        //根据序号进行排序
        Collections.sort(result, new PosComparator());
        return result;
    }

    /**
     * Groups getNextMovements by yyyyMMdd start date and returns a map with two entries. keyset is
     * the list of distinct dates in the order they are first met in the pos-sorted list, and
     * mapSet is a TreeMap from each date to its records, in date order. An empty map, without
     * either key, is returned when there is nothing to show.
     */
    public static Map getNextMovementMaps(List<JSONObject> movements) {
        //保存按日期的秒杀
        Map resultListMap = new ConcurrentHashMapExt();
        TreeMap<String, List> resultMap = new TreeMap<String, List>();

        if (null == movements || movements.size() == 0) {
            return resultListMap;
        }

        List<JSONObject> nextMovements = getNextMovements(movements);
        if (null == nextMovements || nextMovements.size() == 0) {
            return resultListMap;
        }
        List keyList = new ArrayList();

        for (JSONObject jMovement : nextMovements) {
            if (null == jMovement) {
                continue;
            }
            String buyTime = jMovement.optString("buyTime");//1444665600000-1444665600000
            String[] btData = buyTime.split("-");

            long startL = Long.parseLong(btData[0]);
            Timestamp startST = new Timestamp(startL);
            String startS = DateUtil.getStringDate(startST, "yyyyMMdd"); //开始日期

            // Each date enters keyList once, in the else branch when it is first met; on repeats,
            // the scan below finds it already listed.
            if (null != resultMap.get(startS)) {
                List movementList = new ArrayList();
                movementList = resultMap.get(startS);
                movementList.add(jMovement);
                resultMap.put(startS, movementList);

                boolean isNewKey = true;
                for (int i = 0; i < keyList.size(); i++) {
                    String key = (String) keyList.get(i);
                    if (key.equals(startS)) {
                        isNewKey = false;
                    }
                }
                if (isNewKey) {
                    keyList.add(startS);
                }
            } else {
                List movementList = new ArrayList();
                movementList.add(jMovement);
                resultMap.put(startS, movementList);
                keyList.add(startS);
            }
        }

        resultListMap.put("keyset", keyList);
        resultListMap.put("mapSet", resultMap);

        return resultListMap;
    }

    /**
     * 用户是否可以购买秒杀商品
     */
    public static boolean isUserCanBuy(String panicId, String userId) throws Exception {

        // Blank ids or an unknown panic buy deny the purchase. A panic buy with no userGroup, or
        // an empty one, is open to every user. Otherwise the user must have the group's id among
        // their effective group ids from the member service.
        if (StringUtils.isBlank(panicId) || StringUtils.isBlank(userId)) {
            return false;
        }

        JSONObject jPanicBuy = IsoneModulesEngine.panicBuyService.getPanicBuy(panicId);
        if (jPanicBuy == null) {
            return false;
        }

        JSONObject userGroup = jPanicBuy.optJSONObject("userGroup");
        if (userGroup == null || userGroup.length() == 0) {
            return true;
        }
        String groupId = userGroup.optString("id");

        Collection<String> groupIds = IsoneModulesEngine.memberService.getAllEffectiveGroupIds(userId);
        // Stops at the first match; a user with no effective groups falls through to false.
        for (String tempGroupId : groupIds) {
            if (tempGroupId.equals(groupId)) {
                return true;
            }
        }

        return false;
    }

}

/*
 * Helpers for group-buy records held as JSONObject, whose "buyTime" field holds a start and an end
 * in epoch milliseconds joined by "-". Most methods split that field, compare both ends with the
 * current clock, and either return a status code or countdown, or write state and countdown fields
 * back into the same record. With timeType "0" the sale runs each day, so the clock times of start
 * and end are moved onto today before comparing. Stock and minimum-quantity checks go through the
 * services on IsoneModulesEngine, keyed by the record's "id" and SKU ids. The publish checks
 * combine the deleted flag, publishState "1", a date test and a stock test, in that order.
 */
package net.taltevan.isone.modules.groupon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.CommonFunctions;
import net.taltevan.isone.functions.groupon.GroupOnFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state: every member is static and works only on the JSONObject passed in or on service
 * lookups.
 */
public class GroupOnUtil {

	/**
	 * 处理剩余数量
	 */
	public static void getSellableCount(JSONObject jGroupOn, String grouponId) throws Exception {
		// A null record is left alone and no "sellableCount" is written.
		if (jGroupOn == null) {
			return;
		}
		String skuId = jGroupOn.optString("skuId");
		long sellableCount = IsoneModulesEngine.pskuService
				.getSellableCountFromMall(grouponId, skuId);
		// The count is stored as a string, not a number.
		jGroupOn.put("sellableCount", String.valueOf(sellableCount));
	}

	/**
	 * 取得商品LOGO 处理Product logo size
	 */
	public static String getProductLogo(JSONObject dynaAttrs, String size, String productLogo)
			throws Exception {
		if (dynaAttrs != null) {
			// Only the first picture in the "attr_10000" list is used for the logo.
			JSONObject attrValue = dynaAttrs.optJSONObject("attr_10000");
			if (attrValue != null) {
				// getJSONArray throws when "value" is missing or is not an array, unlike the
				// optional reads around it.
				JSONArray picList = attrValue.getJSONArray("value");
				JSONObject jLogo = picList.optJSONObject(0);
				if (jLogo != null) {
					// If any step finds nothing, the productLogo passed in is returned unchanged
					// as the fallback.
					productLogo = CommonFunctions.getRelatedSizeImage(jLogo, size, productLogo);
				}
			}
		}
		return productLogo;
	}

	/**
	 * 开始日期或结束日期为今天，或当前处于团购期间时返回1，否则返回-1
	 */
	public static long getGroupOnEndTimeForFirstPage(JSONObject jGroupOn) throws Exception {
		// buyTime must be "start-end" in milliseconds: with no "-", btData[1] throws, and an empty
		// part makes parseLong throw.
		String buyTime = jGroupOn.optString("buyTime");
		String[] btData = buyTime.split("-");
		long start = Long.parseLong(btData[0]);
		long last = Long.parseLong(btData[1]);
		long time = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		// Dates are compared as yyyyMMdd strings in the default time zone, so only the calendar
		// day counts here.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		cal.setTimeInMillis(time);
		String now = sdf.format(cal.getTime());
		cal.setTimeInMillis(start);
		String sta = sdf.format(cal.getTime());
		cal.setTimeInMillis(last);
		String end = sdf.format(cal.getTime());
		// A sale that starts today at 20:00 already returns 1 at 09:00, because only the day is
		// matched.
		if ((now.equals(sta)) || (now.equals(end))) {
			return 1L;
		} else {
			// Both bounds are strict, so the exact start or end instant is covered only by the day
			// match above.
			if ((start < time) && (time < last)) {
				return 1L;
			}
		}
		return -1L;
	}

	/**
	 * Writes "begin", "end", "state" and countdowns in seconds ("entTime", "toBegin") plus
	 * "isLastDay" into the record. getGroupState does the same but names the remaining-time field
	 * "toEnd".
	 */
	public static void setGroupOnEndTime(JSONObject jGroupOn) throws Exception {
		String buyTime = jGroupOn.optString("buyTime");
		String timeType = jGroupOn.optString("timeType");
		String[] btData = buyTime.split("-");
		long start = Long.parseLong(btData[0]);
		long last = Long.parseLong(btData[1]);
		long time = System.currentTimeMillis();
		jGroupOn.put("begin", start);
		jGroupOn.put("end", last);
		String state = null;
		// Inside the whole period; for timeType "0" the daily window must also hold.
		if ((time >= start) && (time < last)) {
			if (timeType.equals("0")) {
				// Example: start day1 10:00, end day5 12:00, now day3 11:00. Today's window is
				// 10:00 to 12:00, so the state is onGroup and entTime is 3600.
				if ((time >= GroupOnUtil.chang2nowday(start))
						&& (time <= GroupOnUtil.chang2nowday(last))) {
					state = "onGroup";
					jGroupOn.put("entTime",
							(GroupOnUtil.chang2nowday(last) - time) / 1000L);
				} else if (time < GroupOnUtil.chang2nowday(start)) {
					// Before today's window opens, toBegin counts to today's start and entTime
					// holds the length of the daily window.
					state = "unStart";
					jGroupOn.put("toBegin",
							(GroupOnUtil.chang2nowday(start) - time) / 1000L);
					jGroupOn.put("entTime",
							(GroupOnUtil.chang2nowday(last) - GroupOnUtil
									.chang2nowday(start)) / 1000L);
				} else {
					// Past today's closing time, the sale counts as over until tomorrow's window.
					state = "over";
				}
				// isLastDay is true when the end timestamp falls on today's date.
				jGroupOn.put("isLastDay", GroupOnUtil.isLastDay(last));
			} else {
				state = "onGroup";
				jGroupOn.put("entTime", (last - time) / 1000L);
			}

		}

		if (time > last) {
			state = "over";
		}
		if (time < start) {
			state = "unStart";
			jGroupOn.put("toBegin", (start - time) / 1000L);
			// Only timeType "0" and "1" set entTime for a sale that has not started; "0" uses the
			// daily window length, "1" the whole period.
			if (timeType.equals("0")) {
				jGroupOn.put("entTime",
						(GroupOnUtil.chang2nowday(last) - GroupOnUtil
								.chang2nowday(start)) / 1000L);
			}
			if (timeType.equals("1")) {
				jGroupOn.put("entTime", (last - start) / 1000L);
			}
		}
		// Runs last, so a sale without sellable stock is "over" whatever its time state.
		if (!GroupOnUtil.checkGroupSellable(jGroupOn)) {
			state = "over";
		}
		jGroupOn.put("state", state);
	}

	/**
	 * Returns the seconds left while the sale is open, -1 before start and 0 otherwise. Example:
	 * 90500 ms left gives 90, since integer division drops the fraction.
	 */
	public static long getGroupOnEndTime(JSONObject jGroupOn) throws Exception {
		String buyTime = jGroupOn.optString("buyTime");
		String[] btData = buyTime.split("-");
		long start = Long.parseLong(btData[0]);
		long last = Long.parseLong(btData[1]);
		long time = System.currentTimeMillis();
		if ((time > start) && (time < last)) {
			return (last - time) / 1000L;
		}
		if (time < start) {
			return -1L;
		}
		return 0L;
	}

	/**
	 * Unlike getGroupOnEndTime, a sale that has not started (or starts now) returns its full
	 * length in seconds rather than -1.
	 */
	public static long getOnGroupEndTime(JSONObject jGroupOn) {
		String buyTime = jGroupOn.optString("buyTime");
		String[] btData = buyTime.split("-");
		long start = Long.parseLong(btData[0]);
		long last = Long.parseLong(btData[1]);
		long time = System.currentTimeMillis();
		if ((time > start) && (time < last)) {
			return (last - time) / 1000L;
		}
		if (start >= time) {
			return (last - start) / 1000L;
		}
		return 0L;
	}

	/**
	 * Reads only the start part; returns seconds until start, or -1 once the start is reached.
	 */
	public static long getGroupOnUnStartTime(JSONObject jGroupOn) throws Exception {
		String buyTime = jGroupOn.optString("buyTime");
		String[] btData = buyTime.split("-");
		long start = Long.parseLong(btData[0]);
		long time = System.currentTimeMillis();
		if (start > time) {
			return (start - time) / 1000L;
		}
		return -1L;
	}

	/**
	 * Same bounds as getGroupOnEndTime, but returns only the codes 1 (open), -1 (not started) and
	 * 0.
	 */
	public static long getGroupOnEndTimeByHHmmss(JSONObject jGroupOn) throws Exception {
		String buyTime = jGroupOn.optString("buyTime");
		String[] btData = buyTime.split("-");
		long start = Long.parseLong(btData[0]);
		long last = Long.parseLong(btData[1]);
		long time = System.currentTimeMillis();
		if ((time > start) && (time < last)) {
			return 1;
		}
		if (time < start) {
			return -1;
		}
		return 0L;
	}

	/**
	 * Same logic as setGroupOnEndTime, but the remaining time goes into "toEnd" instead of
	 * "entTime".
	 */
	public static void getGroupState(JSONObject jGroupOn) throws Exception {
		String buyTime = jGroupOn.optString("buyTime");
		String timeType = jGroupOn.optString("timeType");
		String[] btData = buyTime.split("-");
		long start = Long.parseLong(btData[0]);
		long last = Long.parseLong(btData[1]);
		long time = System.currentTimeMillis();
		jGroupOn.put("begin", start);
		jGroupOn.put("end", last);
		String state = null;
		if ((time >= start) && (time < last)) {
			if (timeType.equals("0")) {
				if ((time >= GroupOnUtil.chang2nowday(start))
						&& (time <= GroupOnUtil.chang2nowday(last))) {
					state = "onGroup";
					jGroupOn.put("toEnd",
							(GroupOnUtil.chang2nowday(last) - time) / 1000L);
				} else if (time < GroupOnUtil.chang2nowday(start)) {
					state = "unStart";
					jGroupOn.put("toBegin",
							(GroupOnUtil.chang2nowday(start) - time) / 1000L);
					jGroupOn.put("toEnd",
							(GroupOnUtil.chang2nowday(last) - GroupOnUtil
									.chang2nowday(start)) / 1000L);
				} else {
					state = "over";
				}
				jGroupOn.put("isLastDay", GroupOnUtil.isLastDay(last));
			} else {
				state = "onGroup";
				jGroupOn.put("toEnd", (last - time) / 1000L);
			}
		}
		if (time > last) {
			state = "over";
		}
		if (time < start) {
			state = "unStart";
			jGroupOn.put("toBegin", (start - time) / 1000L);
			if (timeType.equals("0")) {
				jGroupOn.put("toEnd",
						(GroupOnUtil.chang2nowday(last) - GroupOnUtil
								.chang2nowday(start)) / 1000L);
			}
			if (timeType.equals("1")) {
				jGroupOn.put("toEnd", (last - start) / 1000L);
			}
		}
		if (!GroupOnUtil.checkGroupSellable(jGroupOn)) {
			state = "over";
		}
		jGroupOn.put("state", state);
	}

	/**
	 * Compares DateUtil short-date strings, so any time on the same calendar day counts.
	 */
	public static boolean isLastDay(long time) {
		String timeDate = DateUtil.getShortDate(time);
		String today = DateUtil.getShortDate(System.currentTimeMillis());
		if (timeDate.equals(today)) {
			return true;
		}
		return false;
	}

	/**
	 * Keeps the hour, minute and second of time but places them on today's date. Milliseconds come
	 * from the current clock, because MILLISECOND is never set. Example: time at day1 10:30:05 and
	 * now at day3 08:00 gives day3 10:30:05.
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
	 * 根据开始时间和结束时间判断状态 各个状态意义<br> -1 已结束<br> 0 未开始<br> 1 抢购中<br>
	 * 
	 * @param jGroupOn
	 * @return
	 * @throws Exception
	 */
	public static String getGroupOnState(JSONObject jGroupOn) throws Exception {
		String buyTime = jGroupOn.optString("buyTime");
		String[] btData = buyTime.split("-");
		long start = Long.parseLong(btData[0]);
		long last = Long.parseLong(btData[1]);
		long time = System.currentTimeMillis();
		if ((time > start) && (time < last)) {
			// 抢购中
			return "1";
		} else if (time > last) {
			// 已结束
			return "-1";
		}
		// 未开始
		return "0";
	}

	/**
	 * 获取活动状态：根据开始时间、结束时间对比当前时间。 返回值：-1为已结束，0为未开始，1为正在进行
	 * 
	 * @param jGroupOn
	 * @return
	 * @throws Exception
	 */
	public static String getGroupOnStateByDay(JSONObject jGroupOn) throws Exception {
		// The end is pushed forward by one day minus 1 ms, then both ends are cut to midnight
		// through the yyyy-MM-dd round trip. Example: end day5 15:00 becomes day6 14:59:59.999,
		// then day6 00:00, so the sale stays open through all of day5. The start is cut to day1
		// 00:00.
		String buyTime = jGroupOn.optString("buyTime");
		String[] btData = buyTime.split("-");
		long start = Long.parseLong(btData[0]);
		long last = Long.parseLong(btData[1]) + 86400000L - 1;
		long time = System.currentTimeMillis();
		String startTime = DateUtil.getShortDate(new Date(start));
		String lastTime = DateUtil.getShortDate(new Date(last));
		Date startDate = DateUtil.getDateFormatByString(startTime, "yyyy-MM-dd");
		Date lastDate = DateUtil.getDateFormatByString(lastTime, "yyyy-MM-dd");
		long eStart = startDate.getTime();
		long sLast = lastDate.getTime();
		if ((time > eStart) && (time < sLast)) {
			// 抢购中
			return "1";
		} else if (time > sLast) {
			// 已结束
			return "-1";
		}
		// 未开始
		return "0";
	}

	/**
	 * 获取团购 开始时间
	 * 
	 * @param jGroupOn
	 * @return
	 * @throws Exception
	 */
	public static long getGroupOnStartTime(JSONObject jGroupOn) throws Exception {
		// Only the start part is parsed; a non-numeric value makes parseLong throw.
		String buyTime = jGroupOn.optString("buyTime");
		String[] btData = buyTime.split("-");
		long start = 0;
		if (btData != null) {
			start = Long.parseLong(btData[0]);
		}
		return start;
	}

	/**
	 * 获取团购 结束时间
	 * 
	 * @param jGroupOn
	 * @return
	 * @throws Exception
	 */
	public static long getGroupOnLastTime(JSONObject jGroupOn) throws Exception {
		String buyTime = jGroupOn.optString("buyTime");
		String[] btData = buyTime.split("-");
		long last = 0;
		if (btData != null) {
			last = Long.parseLong(btData[1]);
		}
		return last;
	}

	/**
	 * Delegates to setGroupOnContinuousTime.
	 */
	public static void setGroupOnTime(JSONObject jGroupOn) throws Exception {
		GroupOnUtil.setGroupOnContinuousTime(jGroupOn);
	}

	/**
	 * 连续抢购处理 1，记录type.<br>
	 * （1） 抢购中，存储为 1<br>
	 * （2） 未开始，存储为 -1<br>
	 * （3） 已结束，存储为 0<br>
	 * 2，记录 hhmmss <br>
	 * （1） 抢购中，存储距离结束时间<br>
	 * （2） 未开始，存储距离开始时间<br>
	 * （3） 已结束，存储抢购结束时间<br>
	 * 
	 * @param jGroupOn
	 * @throws Exception
	 */
	public static void setGroupOnContinuousTime(JSONObject jGroupOn) throws Exception {
		String buyTime = jGroupOn.optString("buyTime");
		String[] btData = buyTime.split("-");
		long start = Long.parseLong(btData[0]);
		long last = Long.parseLong(btData[1]);
		long time = System.currentTimeMillis();
		// Strict bounds: at exactly start or end the else branch runs.
		if ((time > start) && (time < last)) {
			jGroupOn.put("type", 1);
			jGroupOn.put("hhmmss", ((last - time) / 1000L));
		} else if (time < start) {
			jGroupOn.put("type", -1);
			jGroupOn.put("hhmmss", ((start - time) / 1000L));
		} else {
			jGroupOn.put("type", 0);
			// In the ended case hhmmss is the end time in epoch seconds, not a countdown.
			jGroupOn.put("hhmmss", (last / 1000L));
		}
	}

	/**
	 * Returns the end part as raw text without parsing it.
	 */
	public static String getGroupOnLastStringTime(JSONObject jGroupOn) {
		String buyTime = jGroupOn.optString("buyTime");
		String[] btData = buyTime.split("-");
		return btData[1];
	}

	/**
	 * 开始日期不是今天且已发布时返回true
	 * 
	 * @param jGroupOn
	 * @return
	 */
	public static boolean isPublish(JSONObject jGroupOn) {
		String publishState = jGroupOn.optString("publishState");
		
		String buyTime = jGroupOn.optString("buyTime");
		boolean startsToday = false;
		// start is the first part of buyTime. startsToday is true when the start falls
		// on today.
		String start = buyTime.trim().split("-")[0].trim();
		String startDate = DateUtil.getShortDate(new Long(start).longValue());
		if(startDate.equals(DateUtil.getShortDate(System.currentTimeMillis())))
			startsToday = true;
		if (!startsToday && (StringUtils.isNotBlank(publishState) && publishState.equals("1"))) {
			return true;
		}

		return false;
	}
	/**
	 * 获取发布状态
	 * @param jGroupOn
	 * @return
	 */
	public static String getPublishState(JSONObject jGroupOn) {
		// A null record reads as unpublished "0"; a missing key yields an empty string from
		// optString.
		if(jGroupOn == null) {
			return "0";
		}
		return jGroupOn.optString("publishState");
	}
	/**
	 * 判断是否可以发布：没有删除、已发布、处于团购日期内且有可售数量
	 * @param jGroupOn
	 * @return
	 */
	public static boolean isCanPublished(JSONObject jGroupOn) {
		// Checks in order: not deleted, publishState "1", day or period match, then stock. A null
		// record fails at isDelete, and any exception is printed and gives false.
		try {
			//如果删除了
			boolean b = GroupOnUtil.isDelete(jGroupOn);
			if (b) {
				return false;
			}
			String publishState = GroupOnUtil.getPublishState(jGroupOn);
			//如果没有发布
			if (!publishState.equals("1")) {
				return false;
			}
			
			long endTime = GroupOnUtil.getGroupOnEndTimeForFirstPage(jGroupOn);
			if (endTime<0) {
				return false;
			}
			b = GroupOnUtil.checkGroupSellable(jGroupOn);
			if(b){
				return true;
			}
			else {
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 检查团购产品ID SellableCount的关系，必须条件
	 * 
	 * @param jGroupOn
	 * @return
	 */
	public static boolean checkGroupSellable(JSONObject jGroupOn) throws Exception {
		// True as soon as one SKU entry has stock of at least the groupon's minimum purchase and
		// more than zero. Example: stock 3 with a minimum of 5 fails, stock 5 passes.
		boolean sellable = false;
		if (jGroupOn == null) {
			return sellable;
		}
		String skuIds = jGroupOn.optString("skuIds");
		// The blank test reads the field as a string; an empty array then skips the loop and
		// returns false.
		if (StringUtils.isBlank(skuIds)) {
			return sellable;
		}
		JSONArray jSkuIds = jGroupOn.optJSONArray("skuIds");
		for (int i = 0; i < jSkuIds.length(); i++) {
			JSONObject jSku = jSkuIds.optJSONObject(i);
			if ((jSku == null) || (jSku.length() <= 0)) {
				continue;
			}
			long sc = IsoneModulesEngine.pskuService.getSellableCountFromMall(
					jGroupOn.optString("id"), jSku.optString("skuId"));
			// The minimum is looked up by groupon id on every pass, not per SKU.
			long omc = getOnceMustBuyCount(jGroupOn.optString("id"));
			if ((sc >= omc) && (sc > 0)) {
				sellable = true;
				break;
			}
		}
		return sellable;
	}

	public static void getOnceMustBuyCount(JSONObject jGroupOn, String grouponId)
			throws Exception {
		// Reads the minimum through sellCountService with the merchant and fixed key names, and
		// stores it as a string in "onceMustBuyCount".
		String merchantId = jGroupOn.optString("merchantId");
		long onceMustBuyCount = IsoneModulesEngine.sellCountService
				.getSellCount(merchantId, grouponId,
						"SKU_ID_GROUPON",
						"onceMustBuyGrouponCount");
		jGroupOn.put("onceMustBuyCount", String.valueOf(onceMustBuyCount));
	}

	/**
	 * Returns the minimum purchase count from pskuService for the groupon id.
	 */
	public static long getOnceMustBuyCount(String grouponId) throws Exception {
		return IsoneModulesEngine.pskuService
				.getOnceMustBuyCount(grouponId,
						"SKU_ID_GROUPON");
	}

	/**
	 * 是否可以发布：没有删除、已发布，售卖中时日期匹配，已过期时已结束
	 * 
	 * @param jGroupOn
	 * @return
	 */
	public static boolean isCanPublish(JSONObject jGroupOn) {
		// Same first two checks as isCanPublished, then branches on "nowOrExpired". get throws
		// when that key is missing, which the catch turns into false. Values other than "now" or
		// "expired" return true.
		try {
			// 如果删除了
			boolean b = GroupOnUtil.isDelete(jGroupOn);
			if (b) {
				return false;
			}

			String publishState = GroupOnUtil.getPublishState(jGroupOn);
			// 如果没有发布
			if (!publishState.equals("1")) {
				return false;
			}

			// 售卖中
			if (jGroupOn.get("nowOrExpired").equals("now")) {
				// 日期匹配
				b = GroupOnUtil.isDateMatch(jGroupOn);
				if (!b)
					return false;
				else
					return true;

			} else if (jGroupOn.get("nowOrExpired").equals("expired")) {
				b = GroupOnUtil.isExpiredDateMatch(jGroupOn);
				if (!b)
					return false;
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 今天为开始日期或结束日期，或当前处于团购期间
	 * 
	 * @param jGroupOn
	 * @return
	 * @throws Exception
	 */
	public static boolean isDateMatch(JSONObject jGroupOn) throws Exception {
		// Same test as getGroupOnEndTimeForFirstPage, as a boolean: today is the start day or end
		// day, or now lies strictly inside the period.
		String buyTime = jGroupOn.optString("buyTime");
		String[] btData = buyTime.split("-");
		long start = Long.parseLong(btData[0]);
		long last = Long.parseLong(btData[1]);
		long time = System.currentTimeMillis();
		String today = DateUtil.getStringDate(time, "yyyyMMdd");
		String begin = DateUtil.getStringDate(start, "yyyyMMdd");
		String end = DateUtil.getStringDate(last, "yyyyMMdd");
		
		if (today.equals(begin) || today.equals(end) || (start < time && time < last)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only time > last decides the result; the formatted day strings are not compared.
	 */
	public static boolean isExpiredDateMatch(JSONObject jGroupOn) throws Exception {
		String buyTime = jGroupOn.optString("buyTime");
		String[] btData = buyTime.split("-");
		long start = Long.parseLong(btData[0]);
		long last = Long.parseLong(btData[1]);
		long time = System.currentTimeMillis();
		String today = DateUtil.getStringDate(time, "yyyyMMdd");
		String begin = DateUtil.getStringDate(start, "yyyyMMdd");
		String end = DateUtil.getStringDate(last, "yyyyMMdd");
		
		if (time > last) {
			return true;
		}
		return false;
	}

	/**
	 * Returns one of "isDeleted", "isPublishDown", "normal", "isExpired" or "Unknown" when an
	 * exception occurs.
	 */
	public static String getState(JSONObject jGroupOn) {
		try {
			// 如果删除了
			boolean b = GroupOnUtil.isDelete(jGroupOn);
			if (b) {
				return "isDeleted";
			}

			String publishState = GroupOnUtil.getPublishState(jGroupOn);
			// 如果没有发布
			if (!publishState.equals("1")) {
				return "isPublishDown";
			}

			// getGroupOnEndTime returns -1 before start, so sales not yet started also map to
			// "normal"; only 0 gives "isExpired".
			long endTime = GroupOnUtil.getGroupOnEndTime(jGroupOn);
			if (endTime != 0)
				return "normal";// 售卖中

			return "isExpired";
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "Unknown";
	}

	public static JSONObject getBuyRule(JSONObject jGroupOn) {
		return jGroupOn.optJSONObject("buyRule");
	}

	/**
	 * Returns "title1.value", or an empty string when the product or title1 is missing.
	 */
	public static String getTitle(JSONObject jProduct) throws Exception {
		String result = "";
		if (jProduct != null) {
			JSONObject jTitle = jProduct.optJSONObject("title1");
			if (jTitle != null) {
				result = jTitle.optString("value");
			}
		}
		return result;
	}

	/**
	 * Writes only non-blank values, so existing "title" and "htmlTitle" fields are kept when the
	 * source is blank.
	 */
	public static JSONObject setGrouponTitle(JSONObject jProduct)
			throws Exception {
		if (jProduct != null) {
			String title = getTitle(jProduct);
			String htmlTitle = getHtmlTitle(jProduct);
			if (StringUtils.isNotBlank(title)) {
				jProduct.put("title", title);
			}
			if (StringUtils.isNotBlank(htmlTitle)) {
				jProduct.put("htmlTitle", htmlTitle);
			}
		}
		return jProduct;
	}

	/**
	 * <span style=''>Title</span>
	 * 
	 * @param jProduct
	 * @return
	 * @throws Exception
	 */
	public static String getHtmlTitle(JSONObject jProduct) throws Exception {
		// Wraps the title in a colored span only when both value and color are present. Example:
		// value "Sale" with color "#f00" gives <span style='color:#f00;'>Sale</span>; otherwise
		// the plain value is returned.
		String result = "";
		String color = "";
		if (jProduct != null) {
			JSONObject jTitle = jProduct.optJSONObject("title1");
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
	 * 对应快递方式
	 * 
	 * @param deliveryRules
	 * @param jGroupon
	 * @return
	 */
	public static List<JSONObject> filterDeliveryRule(
			List<JSONObject> deliveryRules, JSONObject jGroupon) {
		// Keeps rules whose "id" exactly matches one of the comma-separated "ruleIds", in the
		// order of deliveryRules. Ids are not trimmed, and a repeated id adds the same rule again.
		// Blank ruleIds gives an empty list.
		List<JSONObject> result = new ArrayList<JSONObject>();
		String ruleIds = jGroupon.optString("ruleIds");
		if (StringUtils.isBlank(ruleIds))
			return result;
		String[] ruleIdsData = ruleIds.split(",");
		for (JSONObject jDeliveryRule : deliveryRules) {
			String id = jDeliveryRule.optString("id");
			for (String ruleId : ruleIdsData) {
				if (id.equals(ruleId)) {
					result.add(jDeliveryRule);
				}
			}
		}

		return result;
	}

	/**
	 * Both bounds are inclusive here, unlike most methods above.
	 */
	public static boolean isDateTimeMatch(JSONObject jMovement)
			throws Exception {
		String buyTime = jMovement.optString("buyTime");
		String timeType = jMovement.optString("timeType");
		String[] beTime = buyTime.split("-");
		long start = Long.parseLong(beTime[0]);
		long last = Long.parseLong(beTime[1]);
		long cur = System.currentTimeMillis();
		// 判断是否开始和结束
		if (cur < start) {
			return Boolean.FALSE;
		}
		if (cur > last) {
			return Boolean.FALSE;
		}
		// 判断是否处于连抢模式
		if (StringUtils.isNotBlank(timeType) && timeType.equals("0")) {
			Calendar curCalendar = Calendar.getInstance();
			curCalendar.setTimeInMillis(cur);
			int dayOfMonth = curCalendar.get(Calendar.DAY_OF_MONTH);
			int month = curCalendar.get(Calendar.MONTH);
			int year = curCalendar.get(Calendar.YEAR);
			// 把开始、结束时间的时分秒移到今天，再与当前时间比较
			curCalendar.setTimeInMillis(last);
			curCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			curCalendar.set(Calendar.MONTH, month);
			curCalendar.set(Calendar.YEAR, year);
			long lastTime = curCalendar.getTimeInMillis();
			curCalendar.setTimeInMillis(start);
			curCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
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
	 * 当前剩余的团购数量
	 * 
	 * @param jGroupOn
	 * @return
	 * @throws Exception
	 */
	public static long getSellAbleCount(JSONObject jGroupOn) throws Exception {
		// Uses the single "skuId" field together with the record's "id"; a null record gives 0.
		if (jGroupOn == null) {
			return 0;
		}
		String skuId = jGroupOn.optString("skuId");
		return IsoneModulesEngine.pskuService.getSellableCountFromMall(jGroupOn.optString("id"), skuId);
	}

	/**
	 * 最小数量
	 * 
	 * @param jGroupOn
	 * @return
	 * @throws Exception
	 */
	public static long getOnceMustBuyCount(JSONObject jGroupOn)
			throws Exception {
		// Null gives 0; otherwise the minimum is looked up by the record's "id".
		if (jGroupOn == null) {
			return 0;
		}
		jGroupOn.optString("skuId");
		long onceMustBuyCount = IsoneModulesEngine.pskuService
				.getOnceMustBuyCount(jGroupOn.optString("id"),
						"SKU_ID_GROUPON");
		return onceMustBuyCount;
	}

	/**
	 * A null record counts as deleted; a missing flag reads as false.
	 */
	public static boolean isDelete(JSONObject jGroupOn) {
		if (jGroupOn == null) {
			return true;
		}
		return jGroupOn.optBoolean("isDeleted");
	}

	/**
	 * Only the exact string "1" counts as published.
	 */
	public static boolean isPublished(JSONObject jGroupOn) {
		String publishState = jGroupOn.optString("publishState");
		if (StringUtils.isNotBlank(publishState) && publishState.equals("1") ) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	public static boolean isMatchOnceMustBuyCount(JSONObject jGroupOn,
			long buyCount) throws Exception {
		// Example: a minimum of 2 with buyCount 1 returns false.
		long onceBuyCount = getOnceMustBuyCount(jGroupOn);
		return onceBuyCount <= buyCount;
	}

	public static boolean isMatchSellAbleCount(JSONObject jGroupOn, long buyCount)
			throws Exception {
		long sellAbleCount = getSellAbleCount(jGroupOn);
		return sellAbleCount >= buyCount;
	}

	public static boolean isRightPrice(JSONObject jGroupOn) throws Exception {
		if (jGroupOn == null) {
			return Boolean.FALSE;
		}
		// Both price strings go through PriceUtil.multiply100 to get longs; the price must be
		// positive and not below the security price.
		long lPrice = getGroupOnLPrice(jGroupOn);
		long lSecPrice = getGroupOnLSecurityPrice(jGroupOn);
		if (lPrice > 0 && lPrice >= lSecPrice) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	public static String getGroupOnPrice(JSONObject jGroupOn) throws Exception {
		// A null record gives "0.00", but a missing key gives an empty string from optString.
		if (jGroupOn == null) {
			return "0.00";
		}
		return jGroupOn.optString("price");
	}

	public static String getGroupOnSecurityPrice(JSONObject jGroupOn)
			throws Exception {
		if (jGroupOn == null) {
			return "0.00";
		}
		return jGroupOn.optString("securitySellPrice");
	}

	public static long getGroupOnLPrice(JSONObject jGroupOn) throws Exception {
		if (jGroupOn == null) {
			return 0;
		}
		return PriceUtil.multiply100(getGroupOnPrice(jGroupOn));
	}

	public static long getGroupOnLSecurityPrice(JSONObject jGroupOn)
			throws Exception {
		if (jGroupOn == null) {
			return 0;
		}
		return PriceUtil.multiply100(getGroupOnSecurityPrice(jGroupOn));
	}

	public static JSONObject getGroupOnProduct(JSONObject jGroupOn)
			throws Exception {
		// Null in gives null out, and a blank productId also gives null before any service call.
		if (jGroupOn == null) {
			return jGroupOn;
		}
		String productId = jGroupOn.optString("productId");
		if (StringUtils.isBlank(productId)) {
			return null;
		}
		return IsoneModulesEngine.productService.getProduct(productId);
	}
	
	/**
	 * 判斷剩餘數量是否足夠，返回true表示不滿足
	 * 
	 * @param jGroupOn
	 * @return
	 * @throws Exception
	 */
	public static boolean checkMatchSellAbleCount(JSONObject jGroupOn,String skuId, long buyCount) throws Exception {
		// The result is inverted: true means the purchase cannot go ahead. It starts true, so an
		// empty or null check result counts as an error.
		boolean hasErr = Boolean.TRUE;
		JSONObject sellAbleCountObj = GroupOnFunction.checkCanBuyGroupOn(jGroupOn, skuId);
		if (sellAbleCountObj == null || sellAbleCountObj.length() == 0) {
			return hasErr;
		}
		hasErr = sellAbleCountObj.optBoolean("hasErr");
		
		if(hasErr) return hasErr;
		
		long skuSellableCount = sellAbleCountObj.optLong("skuSellableCount");
		
		long sellAbleCount = sellAbleCountObj.optLong("sellableCount");
		
		// Both the SKU count and the groupon count must cover buyCount. Example: SKU 5, groupon 3,
		// buyCount 4 still returns true.
		if(skuSellableCount >= buyCount && sellAbleCount >= buyCount)
			hasErr = Boolean.FALSE;
		
		return hasErr;
	}
	
	
	/**
	 * 設置團購在專欄的位置 pos
	 * 
	 * @param jsonObject
	 * @param columnId
	 * @throws Exception
	 */
	public static void setGroupOnPos(JSONObject jsonObject, String columnId) throws Exception {
		String listName = "";
		// A blank column, or that column id in any letter case, uses the merchant's default list;
		// any other column uses its own list.
		if (StringUtils.isBlank(columnId)
				|| StringUtils.equalsIgnoreCase(columnId, "col_m_Promotional_002")) {
			listName = IsoneModulesEngine.groupOnService.getListName(jsonObject.optString("merchantId"));
		} else {
			listName = IsoneModulesEngine.groupOnService.getListNameByColumn(columnId, jsonObject.optString("merchantId"));
		}
		int pos = IsoneModulesEngine.groupOnService.getPos(jsonObject.optString("id"), listName);
		// The position is stored as a string under "pos".
		jsonObject.put("pos", String.valueOf(pos));
	}
	
	public static long getLimitBuyNumber(JSONObject jGroupOn) throws Exception {
		if (jGroupOn == null) {
			return 0;
		}
		
		// optLong yields 0 when the field is missing or not numeric.
		return jGroupOn.optLong("limitBuyNumber");
	}
	
	public static long getLimitBuyCount(JSONObject jGroupOn) throws Exception {
		if (jGroupOn == null) {
			return 0;
		}
		
		// Same rule as getLimitBuyNumber, reading "limitBuyCount" instead.
		return jGroupOn.optLong("limitBuyCount");
	}

}

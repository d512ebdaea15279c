/*
 * Loads flash-sale records as JSON from the module services, drops those that fail checks on
 * publish and delete state, time window, the phone-only flag and sellable count, and adds product
 * content, logo, end-time and countdown fields for display. Single lookups go through getPanicBuy
 * or getPanic. List queries either search the full-text index for ids and then load the records,
 * or read recommendation lists and load the records those entries point to. Time strings of the
 * form "start-end" in epoch millis are turned into formatted dates or into seconds until the
 * start. Every method is static and no state is shared; the list builders catch exceptions and
 * return whatever they had built so far.
 */
package net.taltevan.isone.functions.panicbuy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.bean.ListResult;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.panicBuy.PanicBuySearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.panicbuy.PanicBuyUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class PanicBuyFunction {

	/**
	 * Returns null for an empty id, a missing record, an unpublished or deleted record, or a
	 * product id whose product cannot be loaded; otherwise it enriches the record in place and
	 * returns it. The checks run in that order.
	 */
	public static JSONObject getPanicBuy(String panicBuyId) throws Exception {
		if (StringUtils.isEmpty(panicBuyId)) {
			return null;
		}
		JSONObject jPanicBuy = IsoneModulesEngine.panicBuyService.getPanicBuy(panicBuyId);
		if (jPanicBuy == null) {
			return null;
		}
		boolean isPublish = PanicBuyUtil.isPublish(jPanicBuy);
		if (!isPublish) {
			return null;
		}
		boolean isDelete = PanicBuyUtil.isDelete(jPanicBuy);
		if (isDelete) {
			return null;
		}

		// Only records tied to a product get dynaAttrs and productContent; a blank productId skips
		// the product lookup.
		String productId = jPanicBuy.optString("productId");
		if (StringUtils.isNotBlank(productId)) {
			JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
			if (jProduct == null) {
				return null;
			}

			String productContent = jProduct.optString("content");
			JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
			jPanicBuy.put("dynaAttrs", dynaAttrs);
			jPanicBuy.put("productContent", productContent);
		}

		// Nothing from these calls is assigned here, so they matter only through what they do to
		// jPanicBuy.
		PanicBuyUtil.getOnceMustBuyCount(jPanicBuy, panicBuyId);
		PanicBuyUtil.getPanicState(jPanicBuy);

		// The key is spelled "entTime" and the value is stored as a string, not a number.
		long entTime = PanicBuyUtil.getPanicBuyEndTime(jPanicBuy);
		jPanicBuy.put("entTime", String.valueOf(entTime));

		long hhmmss = PanicBuyUtil.getPanicBuyEndTimeByHHmmss(jPanicBuy);
		// When entTime is -1, hhmmss comes from getPanicBuyUnStartTime instead of the end-based
		// value, so the one key can hold either figure.
		if (entTime == -1) {
			hhmmss = PanicBuyUtil.getPanicBuyUnStartTime(jPanicBuy);
		}
		jPanicBuy.put("hhmmss", hhmmss);
		return jPanicBuy;
	}

	/**
	 * Applies the same guards as getPanicBuy but does no product lookup and adds no time fields;
	 * only the state helper runs on the record.
	 */
	public static JSONObject getPanic(String panicBuyId) throws Exception {
		if (StringUtils.isEmpty(panicBuyId)) {
			return null;
		}
		JSONObject jPanicBuy = IsoneModulesEngine.panicBuyService.getPanicBuy(panicBuyId);
		if (jPanicBuy == null) {
			return null;
		}
		boolean isPublish = PanicBuyUtil.isPublish(jPanicBuy);
		if (!isPublish) {
			return null;
		}
		boolean isDelete = PanicBuyUtil.isDelete(jPanicBuy);
		if (isDelete) {
			return null;
		}

		PanicBuyUtil.getPanicState(jPanicBuy);
		return jPanicBuy;
	}

	/**
	 * Has no publish or delete check, so it also returns unpublished or deleted records; it
	 * returns null only for an empty id or a missing record.
	 */
	public static JSONObject getNotVerifiedPanicBuy(String panicbuyId) throws Exception {
		if (StringUtils.isEmpty(panicbuyId)) {
			return null;
		}
		JSONObject jPanicBuy = IsoneModulesEngine.panicBuyService.getPanicBuy(panicbuyId);
		if (jPanicBuy == null) {
			return null;
		}
		return jPanicBuy;
	}

	/**
	 * Returns a model with "lists" and "count" for one merchant in column "col_m_Promotional_001".
	 * After any exception the stack trace is printed and the model may lack both keys.
	 */
	public static ConcurrentHashMapExt getPanicBuyTodayListByMerchant(String merchantId, int from, int number) {
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();

		try {

			// count is taken later from ListResult.getCount, not from the size of listData.
			ListResult listResult = IsoneModulesEngine.panicBuyService.getCurrentPanicBuys(merchantId, "col_m_Promotional_001", from, number);

			List<JSONObject> listData = listResult.getList();
			for (JSONObject jPanicBuy : listData) {
				String panicbuyId = jPanicBuy.optString("id");
				PanicBuyUtil.getSellableCount(jPanicBuy, panicbuyId);
				PanicBuyUtil.getOnceMustBuyCount(jPanicBuy, panicbuyId);

				long hhmmss = PanicBuyUtil.getPanicBuyEndTimeByHHmmss(jPanicBuy);
				PanicBuyUtil.setPanicBuyEndTime(jPanicBuy);

				String sellableCountStr = jPanicBuy.optString("sellableCount");
				// An empty or non-numeric sellableCount makes parseLong throw (optString gives ""
				// when the key is absent). Control then jumps to the catch and no keys are put
				// into the model.
				long sellableCount = Long.parseLong(sellableCountStr);
				// Zero or negative stock sets state to "over", replacing any state the record
				// already had.
				if (sellableCount <= 0) {
					jPanicBuy.put("state", "over");
				}

				jPanicBuy.put("hhmmss", hhmmss);
			}

			// This pass computes hhmmss again and calls setPanicBuyEndTime again for each record,
			// overwriting the value stored in the first loop.
			for (JSONObject jPanicBuy : listData) {
				long hhmmss = PanicBuyUtil.getPanicBuyEndTimeByHHmmss(jPanicBuy);
				PanicBuyUtil.setPanicBuyEndTime(jPanicBuy);
				jPanicBuy.put("hhmmss", hhmmss);
			}

			int count = listResult.getCount();

			model.put("lists", listData);
			model.put("count", count);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return model;
	}

	/**
	 * Reads merchantId from the record and asks for the "panicbuyCount" counter with scope "all".
	 * A missing record makes optString throw NullPointerException, which reaches the caller.
	 */
	public static long getSellableCount(String panicbuyId) throws Exception {
		JSONObject jPanicBuy = IsoneModulesEngine.panicBuyService.getPanicBuy(panicbuyId);
		String merchantId = jPanicBuy.optString("merchantId");
		return IsoneModulesEngine.sellCountService.getSellCount(merchantId, panicbuyId, "all", "panicbuyCount");
	}

	/**
	 * Same lookup as getSellableCount, but it reads the "onceMustBuyPanicbuyCount" counter.
	 */
	public static long getOnceMustBuyCount(String panicbuyId) throws Exception {
		JSONObject jPanicBuy = IsoneModulesEngine.panicBuyService.getPanicBuy(panicbuyId);

		String merchantId = jPanicBuy.optString("merchantId");
		jPanicBuy.optString("skuId");

		return IsoneModulesEngine.sellCountService.getSellCount(merchantId, panicbuyId, "all", "onceMustBuyPanicbuyCount");
	}

	/**
	 * 返回 "yyyy年MM月dd日HH:mm:ss" 格式的 时间
	 */
	public static String getBuyTime(String time, String type) {
		// time must be "start-end" in epoch millis; for example "1000-2000" gives t1=1000 and
		// t2=2000. A missing dash throws ArrayIndexOutOfBoundsException, a non-number throws
		// NumberFormatException, and an unknown type returns null.
		String[] times = time.trim().split("-");
		String s1 = times[0];
		String s2 = times[1];
		long t1 = new Long(s1);
		long t2 = new Long(s2);

		// equals is called on type, so a null type throws NullPointerException.
		if (type.equals("startToend")) {
			StringBuffer sb = new StringBuffer();
			sb.append(changToTime(t1)).append("-").append(changToTime(t2));
			return sb.toString();
		} else if (type.equals("start")) {
			return changToTime(t1);
		} else if (type.equals("end")) {
			return changToTime(t2);
		} else {
			return null;
		}
	}

	/**
	 * 返回 "MM月dd日HH:mm:ss" 格式的 时间
	 */
	public static String getIndexBuyTime(String time, String type) {
		// Parses like getBuyTime. "start" and "end" use the month-day format, while "startToend"
		// goes through changToTime and so includes the year.
		String[] times = time.trim().split("-");
		String s1 = times[0];
		String s2 = times[1];
		long t1 = new Long(s1);
		long t2 = new Long(s2);

		if (type.equals("startToend")) {
			StringBuffer sb = new StringBuffer();
			sb.append(changToTime(t1)).append("-").append(changToTime(t2));
			return sb.toString();
		} else if (type.equals("start")) {
			return changToIndexTime(t1);
		} else if (type.equals("end")) {
			return changToIndexTime(t2);
		} else {
			return null;
		}
	}

	/**
	 * Builds a new SimpleDateFormat on each call and uses the JVM default time zone; the Calendar
	 * only carries the millis into a Date.
	 */
	private static String changToIndexTime(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日HH:mm:ss");
		return sdf.format(cal.getTime());
	}

	/**
	 * 返回距离开始时间的秒数
	 */
	public static String getToStartTimeString(String buyTime) {
		// Only the part before the first dash is used, so a bare start value also works. Integer
		// division truncates toward zero: a start 5,500 ms ahead gives "5", and a start in the
		// past gives a negative value.
		String[] times = buyTime.trim().split("-");
		String s1 = times[0];
		long start = new Long(s1);
		Date now = new Date();

		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		long nowMillis = cal.getTimeInMillis();

		return String.valueOf((start - nowMillis) / 1000);
	}

	/**
	 * Same as changToIndexTime but with the year, in the default time zone.
	 */
	private static String changToTime(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss");
		return sdf.format(cal.getTime());
	}

	/**
	 * 取得当天进行中且有可售数量的匹配抢购（不含手机专享）
	 */
	public static List<JSONObject> getNormalPanicBuysByDay(String merchantId, String columnId, String productId, String skuId, boolean isInclude) {
		List<JSONObject> result = new Vector<JSONObject>();
		try {
			PanicBuySearchArgs searchs = new PanicBuySearchArgs();
			if (StringUtils.isNotBlank(merchantId)) {
				searchs.setMerchantId(merchantId);
			}
			if (StringUtils.isNotBlank(columnId)) {
				// isInclude decides whether columnId is matched as a path (setPath) or as an exact
				// column (setColumnId). Only non-blank arguments become conditions, so if every
				// argument is blank the search has no filter.
				if (isInclude) {
					searchs.setPath(columnId);
				} else {
					searchs.setColumnId(columnId);
				}
			}
			if (StringUtils.isNotBlank(productId)) {
				searchs.setProductId(productId);
			}
			if (StringUtils.isNotBlank(skuId)) {
				searchs.setSkuId(skuId);
			}
			// The empty Vector is replaced at once by the id list the search returns.
			List<String> ids = new Vector<String>();
			SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchs);
			ids = searchResult.getLists();
			List<JSONObject> tempResult = IsoneModulesEngine.panicBuyService.getListDataByIds(ids, false);
			if (tempResult != null && tempResult.size() > 0) {
				for (JSONObject jObj : tempResult) {
					// Null or empty objects from the id lookup are skipped rather than failing the
					// loop.
					if (jObj == null || jObj.length() == 0) {
						continue;
					} else {
						String isShowPhone = jObj.optString("isShowPhone");
						// Records with isShowPhone "1" are left out, matching the doc comment's
						// exclusion.
						if ("1".equals(isShowPhone)) {
							continue;
						}
						String panicBuyStateDay = PanicBuyUtil.getPanicBuyStateByDay(jObj);
						// Only state "1" from getPanicBuyStateByDay passes; any other value drops
						// the record.
						if (!(panicBuyStateDay.equals("1"))) {
							continue;
						} else {
							PanicBuyUtil.getSellableCount(jObj, jObj.optString("id"));
							// optLong yields 0 when sellableCount is absent, so such records are
							// dropped as sold out.
							long sellableCount = jObj.optLong("sellableCount");
							if (sellableCount <= 0)
								continue;
							result.add(jObj);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 过滤已结束的抢购，其他逻辑同上
	 */
	public static List<JSONObject> getNormalPanicBuysByTime(String merchantId, String columnId, String productId, String skuId, boolean isInclude) {
		return getNormalPanicBuysByTimeEx(merchantId, columnId, productId, skuId, isInclude, true);
	}

	/**
	 * 过滤已结束的抢购，其他逻辑同上
	 * 
	 * @param checkSellableCount
	 *            是否过滤库存不够的记录
	 */
	public static List<JSONObject> getNormalPanicBuysByTimeEx(String merchantId, String columnId, String productId, String skuId, boolean isInclude,
			boolean checkSellableCount) {
		// Differs from getNormalPanicBuysByDay in three ways: it uses getPanicBuyState, it drops
		// only state "-1", and it does not check isShowPhone.
		List<JSONObject> result = new Vector<JSONObject>();
		try {
			PanicBuySearchArgs searchs = new PanicBuySearchArgs();
			if (StringUtils.isNotBlank(merchantId)) {
				searchs.setMerchantId(merchantId);
			}
			if (StringUtils.isNotBlank(columnId)) {
				if (isInclude) {
					searchs.setPath(columnId);
				} else {
					searchs.setColumnId(columnId);
				}
			}
			if (StringUtils.isNotBlank(productId)) {
				searchs.setProductId(productId);
			}
			if (StringUtils.isNotBlank(skuId)) {
				searchs.setSkuId(skuId);
			}
			List<String> ids = new Vector<String>();
			SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchs);
			ids = searchResult.getLists();
			List<JSONObject> tempResult = IsoneModulesEngine.panicBuyService.getListDataByIds(ids, false);
			if (tempResult != null && tempResult.size() > 0) {
				for (JSONObject jObj : tempResult) {
					if (jObj == null || jObj.length() == 0) {
						continue;
					} else {
						String panicBuyStateDay = PanicBuyUtil.getPanicBuyState(jObj);
						if (panicBuyStateDay.equals("-1")) {
							continue;
						} else {
							PanicBuyUtil.getSellableCount(jObj, jObj.optString("id"));
							long sellableCount = jObj.optLong("sellableCount");
							// With checkSellableCount false, sold-out records are kept;
							// getNormalPanicBuysByTime always passes true.
							if (checkSellableCount && sellableCount <= 0)
								continue;
							result.add(jObj);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 判断个人抢购和 userId 匹配 false or true ；id 不匹配 false与用户无关 true
	 * 
	 * @param jPanicBuyId
	 * @param userId
	 */
	public static boolean matchPanicBuyByMemberList(String jPanicBuyId, String userId) {
		// Returns false for a blank userId, for any record getPanicBuy rejects, for a missing
		// group, or on an exception. Returns true when useRuleObject or its value is empty.
		// Otherwise it returns whether any of the user's effective group ids equals the group id.
		boolean match = Boolean.FALSE;
		try {
			if (StringUtils.isBlank(userId)) {
				// 不存在会员则至为false即不显示
				return Boolean.FALSE;
			}
			JSONObject jPanicBuy = PanicBuyFunction.getPanicBuy(jPanicBuyId);
			if (jPanicBuy == null) {
				return Boolean.FALSE;
			}
			// 和用户无关此值为空
			JSONObject useRuleObject = jPanicBuy.optJSONObject("useRuleObject");
			if (useRuleObject == null || useRuleObject.length() == 0) {
				return Boolean.TRUE;
			}
			String value = useRuleObject.optString("value");
			if (StringUtils.isBlank(value)) {
				return Boolean.TRUE;
			}
			JSONObject userGroup = jPanicBuy.optJSONObject("userGroup");
			if (userGroup == null || userGroup.length() == 0) {
				return Boolean.FALSE;
			}
			String groupId = userGroup.optString("id");
			if (StringUtils.isBlank(groupId)) {
				return Boolean.FALSE;
			}
			// 以下为验证和为用户组是否匹配
			boolean isMatched = false;
			Collection<String> groupIds = IsoneModulesEngine.memberService.getAllEffectiveGroupIds(userId);
			// The loop does not stop at the first match; the result is true if any id matched.
			for (String tempGroupId : groupIds) {
				if (tempGroupId.equals(groupId)) {
					isMatched = true;
				}
			}
			return isMatched;
		} catch (Exception e) {
			e.printStackTrace();
			return match;
		}
	}

	/**
	 * 取得自营和本商户的抢购列表
	 * 
	 * @param size --商品图片缩略图
	 */
	public static ConcurrentHashMapExt getOrganizationPanicBuyList(String cmdColumnId, String organizationId, String size, String defaultPath, int page,
			int number) throws Exception {
		// The public form always adds the "head_merchant" list and always leaves out expired
		// records.
		return getOrganizationPanicBuyList(cmdColumnId, organizationId, size, defaultPath, page, number, true, false);
	}

	/**
	 * Fills the model with lists, expiredLists, count, page and pageCount. Entries come from the
	 * recommendation lists of "head_merchant" and of the organization under cmdColumnId with "b".
	 */
	private static ConcurrentHashMapExt getOrganizationPanicBuyList(String cmdColumnId, String organizationId, String size, String defaultPath, int page,
			int number, boolean isIncludeHeadMerchant, boolean isIncludeExpired) throws Exception {
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		try {
			ISortList iSortList = null;
			ISortList iSortOgList = null;

			if (isIncludeHeadMerchant) {
				iSortList = IsoneModulesEngine.commendService.getList("head_merchant", cmdColumnId, "b");
			}

			if (StringUtils.isNotBlank(organizationId)) {
				iSortOgList = IsoneModulesEngine.commendService.getList(organizationId, cmdColumnId, "b");
			}
			List<SortListObject> list = null;

			if (iSortList != null) {
				// Both lists are read with range 0 to -1 and joined, with head-merchant entries
				// first.
				list = iSortList.getRange(0, -1);
			}

			if (iSortOgList != null) {
				if (list == null) {
					list = new ArrayList<SortListObject>();
				}
				list.addAll(iSortOgList.getRange(0, -1));
			}

			if (list == null) {
				model.put("lists", new Vector<JSONObject>());
				model.put("count", 0);
				model.put("page", page);
				model.put("pageCount", 0);
				return model;
			}

			int count = list.size();
			// page is 1-based. With count 25 and number 10, page 2 gives start 10 and last 20, and
			// page 3 gives start 20 and last 25. A start past count makes subList throw, and the
			// catch returns a model without the list keys.
			int start = (page - 1) * number;
			long last = -1;
			if (start + number > count) {
				last = count;
			} else {
				last = start + number;
			}

			// For column "col_memmend_028" no page is cut, so every entry is loaded.
			if (!cmdColumnId.equals("col_memmend_028")) {
				list = list.subList(start, (int) last);
			}

			List<JSONObject> commends = IsoneModulesEngine.commendService.getListData(list, false);
			List<String> objIds = new Vector<String>();

			// count starts at the full merged size and drops by one for each entry skipped on this
			// page or in the loop below.
			for (JSONObject jCommend : commends) {
				if (jCommend == null) {
					count--;
					continue;
				}

				// dateTime holds "start,end" in epoch millis, and either side may be blank.
				// Entries outside that window are skipped here and reduce count.
				if (StringUtils.isNotBlank(jCommend.optString("dateTime"))) {
					long nowtime = System.currentTimeMillis();

					String[] dateData = jCommend.optString("dateTime").split(",");

					if (dateData.length > 0) {
						if (StringUtils.isNotBlank(dateData[0])) {
							long starttime = Long.parseLong(dateData[0]);
							if (starttime > nowtime) {
								count--;
								continue;
							}
						}
					}

					if (dateData.length == 2) {
						if (StringUtils.isNotBlank(dateData[1])) {
							long endtime = Long.parseLong(dateData[1]);
							if (endtime < nowtime) {
								count--;
								continue;
							}
						}
					}
				}

				// getString throws when objId is missing, which aborts the whole build through the
				// catch.
				String oid = jCommend.getString("objId");
				objIds.add(oid);
			}

			List<JSONObject> listData = IsoneModulesEngine.panicBuyService.getListDataByIds(objIds, false);

			List<JSONObject> result = new Vector<JSONObject>();
			List<JSONObject> expiredLists = new Vector<JSONObject>();

			for (JSONObject jPanicBuy : listData) {
				String panicbuyId = jPanicBuy.optString("id");
				// Deleted or unpublished records are dropped and lower count.
				if (PanicBuyUtil.isDelete(jPanicBuy) || !PanicBuyUtil.isPublish(jPanicBuy)) {
					count--;
					continue;
				} else {

					String panicBuyState = PanicBuyUtil.getPanicBuyState(jPanicBuy);
					// Ended records (state "-1") are dropped only when isIncludeExpired is false,
					// which is always the case through the public overload.
					if (!isIncludeExpired && "-1".equals(panicBuyState)) {
						count--;
						continue;
					}

					String isShowPhone = jPanicBuy.optString("isShowPhone");
					if ("1".equals(isShowPhone)) {
						count--;
						continue;
					}

					String productId = jPanicBuy.optString("productId");
					if (StringUtils.isNotBlank(productId)) {
						JSONObject jProduct = IsoneModulesEngine.productService.getProduct(productId);
						if (jProduct == null) {
							count--;
							continue;
						}
						JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
						// The logo falls back to defaultPath when the product has no DynaAttrs;
						// otherwise size is passed in to choose the image.
						String productLogo = defaultPath;
						if (dynaAttrs != null) {
							productLogo = PanicBuyUtil.getProductLogo(dynaAttrs, size, productLogo);
						}
						jPanicBuy.put("productLogo", productLogo);
					}

					long entTime = PanicBuyUtil.getPanicBuyEndTime(jPanicBuy);
					jPanicBuy.put("entTime", String.valueOf(entTime));

					long hhmmss = PanicBuyUtil.getPanicBuyEndTimeByHHmmss(jPanicBuy);
					if (entTime == -1) {
						hhmmss = PanicBuyUtil.getPanicBuyUnStartTime(jPanicBuy);
					}
					jPanicBuy.put("hhmmss", hhmmss);

					PanicBuyUtil.getSellableCount(jPanicBuy, panicbuyId);
					PanicBuyUtil.getOnceMustBuyCount(jPanicBuy, panicbuyId);
					// Ended records, and ongoing ones with no stock, go to expiredLists but still
					// count toward count and pageCount.
					long sellableCount = jPanicBuy.optLong("sellableCount");
					// 已结束或进行中但已售罄的放入过期列表
					if ("-1".equals(panicBuyState) || (sellableCount <= 0 && "1".equals(panicBuyState))) {
						expiredLists.add(jPanicBuy);
					} else {
						result.add(jPanicBuy);
					}

				}
			}

			// Ceiling division: count 25 and number 10 give (25+9)/10 = 3. A number of 0 throws
			// ArithmeticException, and the catch leaves the model without these keys.
			int pageCount = (count + number - 1) / (number);

			model.put("lists", result);
			model.put("expiredLists", expiredLists);
			model.put("count", count);
			model.put("page", page);
			model.put("pageCount", pageCount);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}
}

/*
 * Builds JSON views of group-buy deals for storefront pages: single-deal lookups,
 * recommended-column lists, today's lists, expired and upcoming lists, per-SKU stock checks and
 * member eligibility. Most list methods follow one path: get an ordered id list from the commend
 * or group-on service or from the full-text search, and load the records. They then drop records
 * that fail the publish, delete, phone-flag or product checks while decrementing a running count.
 * Survivors get productLogo, end times and sellable counts as fields put on the returned
 * JSONObjects, before sorting with the two comparators at the end and paging. Nearly every method
 * catches Exception, prints it and returns whatever it has built so far.
 */
package net.taltevan.isone.functions.groupon;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.organization.OrganizationFunction;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.groupOn.GroupOnSearchArgs;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.dss.MemberListService;
import net.taltevan.isone.modules.groupon.GroupOnUtil;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.panicbuy.PanicBuyUtil;
import net.taltevan.isone.modules.product.ProductUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the class keeps no fields, so each call depends only on its
 * arguments, the engine services and the current time.
 */
public class GroupOnFunction {

	/**
	 * Returns the deal only when the id is non-empty, the service finds it, it is published and it
	 * is not deleted; otherwise it returns null. A non-blank productId must resolve to a product,
	 * whose content and DynaAttrs are copied onto the deal as productContent and dynaAttrs. A deal
	 * without productId skips that step and is still returned.
	 */
	public static JSONObject getGroupOn(String groupOnId) throws Exception {
		if (StringUtils.isEmpty(groupOnId)) {
			return null;
		}

		JSONObject jGroupOn = IsoneModulesEngine.groupOnService
				.getGroupOn(groupOnId);
		if (jGroupOn == null) {
			return null;
		}

		boolean isPublish = GroupOnUtil.isPublished(jGroupOn);
		if (!isPublish) {
			return null;
		}

		boolean isDelete = GroupOnUtil.isDelete(jGroupOn);
		if (isDelete) {
			return null;
		}

		String productId = jGroupOn.optString("productId");
		if (StringUtils.isNotBlank(productId)) {
			JSONObject jProduct = IsoneModulesEngine.productService
					.getProduct(productId);
			if (jProduct == null) {
				return null;
			}
			String productContent = jProduct.optString("content");
			JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
			jGroupOn.put("dynaAttrs", dynaAttrs);
			jGroupOn.put("productContent", productContent);
		}

		// The return value is ignored; other methods here read sellableCount from the record right
		// after this call, so the call is relied on for the field it puts on the record.
		GroupOnUtil.getSellableCount(jGroupOn, groupOnId);

		// setGroupOnEndTime runs first, and hhmmss is then read from the same record and stored
		// under its own key.
		GroupOnUtil.setGroupOnEndTime(jGroupOn);
		long hhmmss = GroupOnUtil.getGroupOnEndTimeByHHmmss(jGroupOn);
		jGroupOn.put("hhmmss", hhmmss);

		return jGroupOn;
	}

	/**
	 * Applies the same gates and product copy as getGroupOn. Instead of adding sellable count and
	 * end times, it turns minimumNumber and count into integers and lets getGroupState derive the
	 * record's state, which the today lists read back from the state field.
	 */
	public static JSONObject getDetailGroupOn(String groupOnId)
			throws Exception {
		if (StringUtils.isEmpty(groupOnId)) {
			return null;
		}

		JSONObject jGroupOn = IsoneModulesEngine.groupOnService
				.getGroupOn(groupOnId);
		if (jGroupOn == null) {
			return null;
		}

		boolean isPublish = GroupOnUtil.isPublished(jGroupOn);
		if (!isPublish) {
			return null;
		}

		boolean isDelete = GroupOnUtil.isDelete(jGroupOn);
		if (isDelete) {
			return null;
		}

		String productId = jGroupOn.optString("productId");
		if (StringUtils.isNotBlank(productId)) {
			JSONObject jProduct = IsoneModulesEngine.productService
					.getProduct(productId);
			if (jProduct == null) {
				return null;
			}
			String productContent = jProduct.optString("content");
			JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
			jGroupOn.put("dynaAttrs", dynaAttrs);
			jGroupOn.put("productContent", productContent);
		}
		// optString yields "" for a missing key, so a missing, empty or non-numeric value makes
		// parseInt throw and falls back to 0. For example "12" becomes 12, while "" or "12a"
		// become 0.
		String minimumNumber = jGroupOn.optString("minimumNumber");
		String count = jGroupOn.optString("count");
		int min = 0;
		int c = 0;
		try {
			min = Integer.parseInt(minimumNumber);
		} catch (NumberFormatException e) {
			min = 0;
		}
		try {
			c = Integer.parseInt(count);
		} catch (NumberFormatException e) {
			c = 0;
		}
		// Writing the parsed ints back replaces the original string values, so readers of the
		// returned record see numbers under minimumNumber and count.
		jGroupOn.put("minimumNumber", min);
		jGroupOn.put("count", c);

		GroupOnUtil.getGroupState(jGroupOn);

		return jGroupOn;
	}

	/**
	 * Unlike getGroupOn, applies no publish, delete or product check and adds no fields, so
	 * unpublished or deleted deals are returned as stored.
	 */
	public static JSONObject getNotVerifiedGroupOn(String groupOnId)
			throws Exception {
		if (StringUtils.isEmpty(groupOnId)) {
			return null;
		}

		JSONObject jGroupOn = IsoneModulesEngine.groupOnService
				.getGroupOn(groupOnId);
		if (jGroupOn == null) {
			return null;
		}
		return jGroupOn;
	}

	/**
	 * Pages one recommendation column of head_merchant into a model with lists, count, page and
	 * pageCount. page is 1-based, and number is the page size; it must be non-zero for the
	 * pageCount division.
	 */
	public static ConcurrentHashMapExt getGroupOnList(String nowOrExpired,
			String cmdColumnId, String size, String defaultPath, int page,
			int number) throws Exception {
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		try {

			// Entries come from the head_merchant commend list for this column with type "g". Each
			// commend record carries objId and an optional dateTime window.
			ISortList isortList = IsoneModulesEngine.commendService.getList(
					"head_merchant", cmdColumnId, "g");
			int count = (int) isortList.getSize();
			// Worked example: 25 entries, page 3 and number 10 give start 20. start + number is
			// 30, which exceeds 25, so last becomes 25; subtracting start leaves 5, the number of
			// entries asked of getRange for the final partial page.
			int start = (page - 1) * number;
			long last;
			if (start + number > count) {
				last = (long) count;
			} else {
				last = start + number;
			}
			last = last - start;
			List<SortListObject> list = null;
			// For the column id c_9948 the page window is ignored and the whole column is read, so
			// lists can hold more than number records while pageCount is still derived from count.
			if (cmdColumnId.equals("c_9948")) {
				list = isortList.getRange(0, count);
			} else {
				list = isortList.getRange(start, (int) last);
			}
			List<JSONObject> commends = IsoneModulesEngine.commendService
					.getListData(list, false);
			List<String> objIds = new Vector<String>();
			for (JSONObject jCommend : commends) {
				if (jCommend == null) {
					continue;
				}

				// dateTime holds "start,end" in epoch milliseconds, and a commend is skipped while
				// now is before start or after end. split drops trailing empties, so "1000,"
				// yields one element and only the start is checked, while ",2000" yields a blank
				// start and only the end is checked. These skips do not touch count. A non-numeric
				// part throws and ends the method in the catch.
				if (StringUtils.isNotBlank(jCommend.optString("dateTime"))) {
					long nowtime = System.currentTimeMillis();
					String[] dateData = jCommend.optString("dateTime").split(
							",");
					if (dateData.length > 0
							&& StringUtils.isNotBlank(dateData[0])) {
						long starttime = Long.parseLong(dateData[0]);
						if (starttime > nowtime) {
							continue;
						}
					}
					if (dateData.length == 2
							&& StringUtils.isNotBlank(dateData[1])) {
						long endtime = Long.parseLong(dateData[1]);
						if (endtime < nowtime) {
							continue;
						}
					}

				}
				// getString throws when objId is absent, which also ends the method in the catch
				// with an empty model.
				String oid = jCommend.getString("objId");
				objIds.add(oid);
			}
			List<JSONObject> listData = IsoneModulesEngine.groupOnService
					.getListDataByIds(objIds, false);
			List<JSONObject> result = new Vector<JSONObject>();
			for (JSONObject jGroupOn : listData) {
				String grouponId = jGroupOn.optString("id");

				// nowOrExpired is defaulted to "now" and stored on every record before
				// isCanPublish is consulted.
				if (nowOrExpired == null || nowOrExpired.equals("")) {
					nowOrExpired = "now";
				}
				jGroupOn.put("nowOrExpired", nowOrExpired);

				boolean isCanPublish = GroupOnUtil.isCanPublish(jGroupOn);
				if (!isCanPublish) {
					// count begins as the size of the whole column. Only records dropped in this
					// second loop are subtracted, and only from the current page window, before
					// count feeds pageCount.
					count--;
					continue;
				}

				String isShowPhone = jGroupOn.optString("isShowPhone");
				// Deals flagged isShowPhone "1" are left out of this list; getPhoneGroupOnList
				// applies the opposite test.
				if ("1".equals(isShowPhone)) {
					count--;
					continue;
				}
				// entTime and hhmmss are computed for every record but stored only when the record
				// has a productId that resolves to a non-empty product.
				long entTime = GroupOnUtil.getGroupOnEndTime(jGroupOn);
				long hhmmss = GroupOnUtil.getGroupOnEndTimeByHHmmss(jGroupOn);
				String productId = jGroupOn.optString("productId");
				if (StringUtils.isNotBlank(productId)) {
					JSONObject jProduct = IsoneModulesEngine.productService
							.getProduct(productId);
					if (jProduct == null || jProduct.length() == 0) {
						count--;
						continue;
					}
					JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
					// defaultPath is handed to getProductLogo as the fallback and is used
					// unchanged when the product has no DynaAttrs.
					String productLogo = defaultPath;
					if (dynaAttrs != null) {
						productLogo = GroupOnUtil.getProductLogo(dynaAttrs,
								size, productLogo);
					}
					jGroupOn.put("productLogo", productLogo);
					jGroupOn.put("entTime", entTime);
					jGroupOn.put("hhmmss", hhmmss);
				}

				// The first SKU entry's skuId is copied to the top level. getJSONArray throws when
				// skuIds is missing, and get(0) throws on an empty array; either one ends the
				// method in the catch with an empty model.
				JSONArray jGroupSkuArray = jGroupOn.getJSONArray("skuIds");
				JSONObject jGroupSku = (JSONObject) jGroupSkuArray.get(0);
				String skuId = jGroupSku.optString("skuId");
				jGroupOn.put("skuId", skuId);

				GroupOnUtil.getSellableCount(jGroupOn, grouponId);
				result.add(jGroupOn);
			}
			// Integer ceiling division: count 25 with number 10 gives (25 + 9) / 10 = 3 pages, and
			// count 20 gives 29 / 10 = 2.
			int pageCount = (count + number - 1) / number;
			model.put("lists", result);
			model.put("count", count);
			model.put("page", page);
			model.put("pageCount", pageCount);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return model;

	}

	/*
	 * 手机端专用逻辑
	 */
	public static ConcurrentHashMapExt getPhoneGroupOnList(String nowOrExpired,
			String cmdColumnId, String size, String defaultPath, int page,
			int number) throws Exception {
		// Same paging, filtering and enrichment as getGroupOnList; only the isShowPhone test
		// differs.
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		try {

			ISortList isortList = IsoneModulesEngine.commendService.getList(
					"head_merchant", cmdColumnId, "g");
			int count = (int) isortList.getSize();
			int start = (page - 1) * number;
			long last;
			if (start + number > count) {
				last = (long) count;
			} else {
				last = start + number;
			}
			last = last - start;
			List<SortListObject> list = null;
			if (cmdColumnId.equals("c_9948")) {
				list = isortList.getRange(0, count);
			} else {
				list = isortList.getRange(start, (int) last);
			}
			List<JSONObject> commends = IsoneModulesEngine.commendService
					.getListData(list, false);
			List<String> objIds = new Vector<String>();
			for (JSONObject jCommend : commends) {
				if (jCommend == null) {
					continue;
				}

				if (StringUtils.isNotBlank(jCommend.optString("dateTime"))) {
					long nowtime = System.currentTimeMillis();
					String[] dateData = jCommend.optString("dateTime").split(
							",");
					if (dateData.length > 0
							&& StringUtils.isNotBlank(dateData[0])) {
						long starttime = Long.parseLong(dateData[0]);
						if (starttime > nowtime) {
							continue;
						}
					}
					if (dateData.length == 2
							&& StringUtils.isNotBlank(dateData[1])) {
						long endtime = Long.parseLong(dateData[1]);
						if (endtime < nowtime) {
							continue;
						}
					}

				}
				String oid = jCommend.getString("objId");
				objIds.add(oid);
			}
			List<JSONObject> listData = IsoneModulesEngine.groupOnService
					.getListDataByIds(objIds, false);
			List<JSONObject> result = new Vector<JSONObject>();
			for (JSONObject jGroupOn : listData) {
				String grouponId = jGroupOn.optString("id");

				if (nowOrExpired == null || nowOrExpired.equals("")) {
					nowOrExpired = "now";
				}
				jGroupOn.put("nowOrExpired", nowOrExpired);

				boolean isCanPublish = GroupOnUtil.isCanPublish(jGroupOn);
				if (!isCanPublish) {
					count--;
					continue;
				}

				String isShowPhone = jGroupOn.optString("isShowPhone");
				// Only deals with isShowPhone "0" are dropped here, so records flagged "1" and
				// records with no flag both appear.
				if ("0".equals(isShowPhone)) {
					count--;
					continue;
				}
				long entTime = GroupOnUtil.getGroupOnEndTime(jGroupOn);
				long hhmmss = GroupOnUtil.getGroupOnEndTimeByHHmmss(jGroupOn);
				String productId = jGroupOn.optString("productId");
				if (StringUtils.isNotBlank(productId)) {
					JSONObject jProduct = IsoneModulesEngine.productService
							.getProduct(productId);
					if (jProduct == null || jProduct.length() == 0) {
						count--;
						continue;
					}
					JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
					String productLogo = defaultPath;
					if (dynaAttrs != null) {
						productLogo = GroupOnUtil.getProductLogo(dynaAttrs,
								size, productLogo);
					}
					jGroupOn.put("productLogo", productLogo);
					jGroupOn.put("entTime", entTime);
					jGroupOn.put("hhmmss", hhmmss);
				}

				JSONArray jGroupSkuArray = jGroupOn.getJSONArray("skuIds");
				JSONObject jGroupSku = (JSONObject) jGroupSkuArray.get(0);
				String skuId = jGroupSku.optString("skuId");
				jGroupOn.put("skuId", skuId);

				GroupOnUtil.getSellableCount(jGroupOn, grouponId);
				result.add(jGroupOn);
			}
			int pageCount = (count + number - 1) / number;
			model.put("lists", result);
			model.put("count", count);
			model.put("page", page);
			model.put("pageCount", pageCount);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return model;
	}

	// 机构使用
	public static ConcurrentHashMapExt getOrganizationGroupOnList(
			String nowOrExpired, String cmdColumnId, String merchantId,
			String size, String defaultPath, int page, int number)
			throws Exception {
		// Merges the head_merchant list and the merchantId list for the same column and pages the
		// merged list in memory. Records are loaded through panicBuyService, PanicBuyUtil supplies
		// the sellable counts, and no skuId is copied to the top level.
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		try {
			ISortList isortList = IsoneModulesEngine.commendService.getList(
					"head_merchant", cmdColumnId, "g");
			ISortList isortOgList = IsoneModulesEngine.commendService.getList(
					merchantId, cmdColumnId, "g");

			List<SortListObject> list = null;

			// Both lists are requested with getRange(0, -1) and concatenated, head list first, so
			// head entries fill the earlier pages.
			list = isortList.getRange(0, -1);
			list.addAll(isortOgList.getRange(0, -1));

			int count = list.size();
			int start = (page - 1) * number;
			long last;
			if (start + number > count) {
				last = (long) count;
			} else {
				last = start + number;
			}
			last = last - start;
			// Example: 12 merged entries, page 2 and number 10 give start 10 and a length of 2, so
			// subList(10, 12). A page past the end gives a start beyond count, and subList throws;
			// the catch turns that into an empty model.
			list = list.subList(start, start + (int) last);

			List<JSONObject> commends = IsoneModulesEngine.commendService
					.getListData(list, false);
			List<String> objIds = new Vector<String>();
			for (JSONObject jCommend : commends) {
				if (jCommend == null) {
					continue;
				}

				if (StringUtils.isNotBlank(jCommend.optString("dateTime"))) {
					long nowtime = System.currentTimeMillis();
					String[] dateData = jCommend.optString("dateTime").split(
							",");
					if (dateData.length > 0
							&& StringUtils.isNotBlank(dateData[0])) {
						long starttime = Long.parseLong(dateData[0]);
						if (starttime > nowtime) {
							continue;
						}
					}
					if (dateData.length == 2
							&& StringUtils.isNotBlank(dateData[1])) {
						long endtime = Long.parseLong(dateData[1]);
						if (endtime < nowtime) {
							continue;
						}
					}

				}
				String oid = jCommend.getString("objId");
				
				// An objId present in both source lists is kept once, at its first position;
				// contains is a linear scan of the Vector.
				if (!objIds.contains(oid)) {
					objIds.add(oid);
				}
				
			}
			List<JSONObject> listData = IsoneModulesEngine.panicBuyService
					.getListDataByIds(objIds, false);
			List<JSONObject> result = new Vector<JSONObject>();
			for (JSONObject jGroupOn : listData) {
				String grouponId = jGroupOn.optString("id");

				if (nowOrExpired == null || nowOrExpired.equals("")) {
					nowOrExpired = "now";
				}
				jGroupOn.put("nowOrExpired", nowOrExpired);

				boolean isCanPublish = GroupOnUtil.isCanPublish(jGroupOn);
				if (!isCanPublish) {
					count--;
					continue;
				}

				String isShowPhone = jGroupOn.optString("isShowPhone");
				if ("1".equals(isShowPhone)) {
					count--;
					continue;
				}
				long entTime = GroupOnUtil.getGroupOnEndTime(jGroupOn);
				long hhmmss = GroupOnUtil.getGroupOnEndTimeByHHmmss(jGroupOn);
				String productId = jGroupOn.optString("productId");
				if (StringUtils.isNotBlank(productId)) {
					JSONObject jProduct = IsoneModulesEngine.productService
							.getProduct(productId);
					if (jProduct == null || jProduct.length() == 0) {
						count--;
						continue;
					}
					JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
					String productLogo = defaultPath;
					if (dynaAttrs != null) {
						productLogo = GroupOnUtil.getProductLogo(dynaAttrs,
								size, productLogo);
					}
					jGroupOn.put("productLogo", productLogo);
					jGroupOn.put("entTime", entTime);
					jGroupOn.put("hhmmss", hhmmss);
				}

				// Only the record is passed here, whereas GroupOnUtil.getSellableCount also takes
				// the id.
				PanicBuyUtil.getSellableCount(jGroupOn);
				result.add(jGroupOn);
			}
			int pageCount = (count + number - 1) / number;
			model.put("lists", result);
			model.put("count", count);
			model.put("page", page);
			model.put("pageCount", pageCount);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return model;
	}

	/**
	 * Runs the full-column pipeline, without paging, for every child column of columnId and merges
	 * the output into one map. A blank columnId leaves the child list empty, and an empty map is
	 * returned.
	 */
	public static ConcurrentHashMapExt getChildrenGroupOnListByColumnId(
			String columnId, String size, String defaultPath) throws Exception {
		List<JSONObject> columnList = new Vector<JSONObject>();
		if (StringUtils.isNotBlank(columnId)) {
			columnList = IsoneBaseEngine.columnService
					.getAllColumnChildren(columnId);
		}

		List<JSONObject> result = new Vector<JSONObject>();
		ConcurrentHashMapExt modelCount = new ConcurrentHashMapExt();
		for (JSONObject jsonObj : columnList) {
			// Every key of each child is scanned and printed. Only the id key triggers the column
			// lookup, so a child without an id adds nothing.
			Iterator iter = jsonObj.keys();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				System.out.println(key);
				if (key.equals("id")) {
					String cmdColumnId = (String) jsonObj.get(key);
					System.out
							.println("||||||||||||++++++++++++++++++++++++++++++++++++"
									+ key + "----------" + cmdColumnId);
					// model is created per child, but result is declared outside the loop and
					// shared, so records accumulate across children.
					ConcurrentHashMapExt model = new ConcurrentHashMapExt();
					try {

						ISortList isortList = IsoneModulesEngine.commendService
								.getList("head_merchant", cmdColumnId, "g");
						int count = (int) isortList.getSize();
						// last equals count, so both branches below read the entire column.
						long last = count;
						List<SortListObject> list = null;
						if (cmdColumnId.equals("c_9948")) {
							list = isortList.getRange(0, count);
						} else {
							list = isortList.getRange(0, (int) last);
						}
						List<JSONObject> commends = IsoneModulesEngine.commendService
								.getListData(list, false);
						List<String> objIds = new Vector<String>();
						for (JSONObject jCommend : commends) {
							if (jCommend == null) {
								continue;
							}

							if (StringUtils.isNotBlank(jCommend
									.optString("dateTime"))) {
								long nowtime = System.currentTimeMillis();
								String[] dateData = jCommend
										.optString("dateTime").split(",");
								if (dateData.length > 0
										&& StringUtils.isNotBlank(dateData[0])) {
									long starttime = Long
											.parseLong(dateData[0]);
									if (starttime > nowtime) {
										continue;
									}
								}
								if (dateData.length == 2
										&& StringUtils.isNotBlank(dateData[1])) {
									long endtime = Long.parseLong(dateData[1]);
									if (endtime < nowtime) {
										continue;
									}
								}

							}
							String oid = jCommend.getString("objId");
							objIds.add(oid);
						}
						List<JSONObject> listData = IsoneModulesEngine.groupOnService
								.getListDataByIds(objIds, false);

						for (JSONObject jGroupOn : listData) {
							String grouponId = jGroupOn.optString("id");

							boolean isCanPublish = GroupOnUtil
									.isCanPublish(jGroupOn);
							if (!isCanPublish) {
								count--;
								continue;
							}

							String isShowPhone = jGroupOn
									.optString("isShowPhone");
							if ("1".equals(isShowPhone)) {
								count--;
								continue;
							}
							long entTime = GroupOnUtil
									.getGroupOnEndTime(jGroupOn);
							long hhmmss = GroupOnUtil
									.getGroupOnEndTimeByHHmmss(jGroupOn);
							String productId = jGroupOn.optString("productId");
							if (StringUtils.isNotBlank(productId)) {
								JSONObject jProduct = IsoneModulesEngine.productService
										.getProduct(productId);
								if (jProduct == null || jProduct.length() == 0) {
									count--;
									continue;
								}
								JSONObject dynaAttrs = jProduct
										.optJSONObject("DynaAttrs");
								String productLogo = defaultPath;
								if (dynaAttrs != null) {
									productLogo = GroupOnUtil.getProductLogo(
											dynaAttrs, size, productLogo);
								}
								jGroupOn.put("productLogo", productLogo);
								jGroupOn.put("entTime", entTime);
								jGroupOn.put("hhmmss", hhmmss);
							}

							GroupOnUtil.getSellableCount(jGroupOn, grouponId);

							result.add(jGroupOn);

						}

						// Because result is the shared list, lists ends up holding every child's
						// records. putAll overwrites count with the value from the last child
						// whose lookup completed.
						model.put("lists", result);
						model.put("count", count);
						modelCount.putAll(model);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return modelCount;
	}

	/**
	 * Builds today's list for a merchant from getFirstMovementByMerchant. It drops unpublishable,
	 * phone-flagged and not-today deals, marks unsellable ones over, and orders running deals
	 * first, then unstarted, then over. getGroupOnUnStartList replaces the list when no running or
	 * unstarted deal remains.
	 */
	public static List<JSONObject> getGroupOnTodayListByMerchant(
			String merchantId) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		try {
			List<JSONObject> listData = GroupOnFunction
					.getFirstMovementByMerchant(merchantId, "", null);

			List<JSONObject> beUnStartMove = new ArrayList<JSONObject>();
			List<JSONObject> beEndMove = new ArrayList<JSONObject>();
			for (JSONObject jGroupOn : listData) {
				boolean isCanPublish = GroupOnUtil.isCanPublished(jGroupOn);
				if (!isCanPublish) {
					continue;
				}

				String isShowPhone = jGroupOn.optString("isShowPhone");
				if ("1".equals(isShowPhone)) {
					continue;
				}

				boolean isToday = checkGroupOnToday(jGroupOn);
				if (!isToday) {
					continue;
				}

				GroupOnUtil.setGroupOnEndTime(jGroupOn);
				// pos is set with an empty column id, the same id getFirstMovementByMerchant was
				// given, before PosComparator reads it below.
				GroupOnUtil.setGroupOnPos(jGroupOn, "");
				// A deal that fails checkGroupSellable has its state overwritten with over, so
				// sold-out deals go to the end bucket whatever state they had.
				if (!GroupOnUtil.checkGroupSellable(jGroupOn)) {
					jGroupOn.put("state", "over");
				}

				String currState = jGroupOn.optString("state");
				if (currState.equals("over")) {
					beEndMove.add(jGroupOn);
					continue;
				} else if (currState.equals("unStart")) {
					beUnStartMove.add(jGroupOn);
					continue;
				}

				result.add(jGroupOn);

			}

			// Collections.sort is stable, so sorting by buyTime and then by pos leaves running
			// deals in pos order, with ties kept as later start first.
			Collections.sort(result, new BuyTimeComparator());// 开始时间最迟的第一(正在)

			Collections.sort(result, new PosComparator());// 位置第一(正在)
			
			result.addAll(beUnStartMove);// 即将开始其次
			result.addAll(beEndMove);// 最后
			
			//如果当前全部开始过、结束的，补充剩余位置为即将开始的
			if (result.size() == beEndMove.size()) {
				// Reached when result.size() equals beEndMove.size(). With 0 running, 0 unstarted
				// and 3 over deals, both sizes are 3; an empty result makes both 0. The
				// replacement uses a fixed 260X260 logo size and default image, and the over deals
				// are discarded.
				List<JSONObject> resultNext = GroupOnFunction
						.getGroupOnUnStartList("260X260",
								"/upload/nopic_260.gif", merchantId);
				result = new ArrayList<JSONObject>();
				for (JSONObject jGroupOn : resultNext) {
					GroupOnUtil.setGroupOnEndTime(jGroupOn);
					result.add(jGroupOn);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 系统推荐的团购并且在正在开始中的团购 传入特定栏目Id，按时间升序排序
	 * 
	 * @param cmdColumnId
	 *            推荐栏目ID
	 * @param size
	 *            图片大小
	 * @param defaultPath
	 *            默认图片
	 * @param number
	 *            最多返回的条数
	 * @return 团购列表及分页信息
	 * @throws Exception
	 */
	public static ConcurrentHashMapExt getSystemGroupOnUnStartList(
			String cmdColumnId, String size, String defaultPath, int number)
			throws Exception {
		// Reads the whole column and keeps deals that are not deleted, published, in state "0",
		// not phone-flagged, have a product that passes ProductUtil.isCanPublish, and still have
		// stock. It stops once number records are collected, and page is always 1.
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		try {

			ISortList isortList = IsoneModulesEngine.commendService.getList(
					"head_merchant", cmdColumnId, "g");
			int count = (int) isortList.getSize();

			List<SortListObject> list = isortList.getRange(0, count);
			List<JSONObject> commends = IsoneModulesEngine.commendService
					.getListData(list, false);
			List<String> objIds = new Vector<String>();
			for (JSONObject jCommend : commends) {
				// Null commends are subtracted from count, but the date-window skips below are
				// not, unlike in getSystemGroupOnUnStartPageList.
				if (jCommend == null) {
					count--;
					continue;
				}

				if (StringUtils.isNotBlank(jCommend.optString("dateTime"))) {
					long nowtime = System.currentTimeMillis();
					String[] dateData = jCommend.optString("dateTime").split(
							",");
					if (dateData.length > 0
							&& StringUtils.isNotBlank(dateData[0])) {
						long starttime = Long.parseLong(dateData[0]);
						if (starttime > nowtime) {
							continue;
						}
					}
					if (dateData.length == 2
							&& StringUtils.isNotBlank(dateData[1])) {
						long endtime = Long.parseLong(dateData[1]);
						if (endtime < nowtime) {
							continue;
						}
					}

				}
				String oid = jCommend.getString("objId");
				objIds.add(oid);
			}
			List<JSONObject> listData = IsoneModulesEngine.groupOnService
					.getListDataByIds(objIds, false);
			List<JSONObject> result = new Vector<JSONObject>();
			for (JSONObject jGroupOn : listData) {
				String grouponId = jGroupOn.optString("id");
				boolean isDelete = GroupOnUtil.isDelete(jGroupOn);
				if (isDelete) {
					count--;
					continue;
				}

				boolean isPublish = GroupOnUtil.isPublish(jGroupOn);
				if (!isPublish) {
					count--;
					continue;
				}

				// Only records whose getGroupOnState is "0" are kept; the expired list keeps "-1"
				// instead.
				String groupOnState = GroupOnUtil.getGroupOnState(jGroupOn);
				if (!"0".equals(groupOnState)) {
					count--;
					continue;
				}

				String isShowPhone = jGroupOn.optString("isShowPhone");
				if ("1".equals(isShowPhone)) {
					count--;
					continue;
				}

				String productId = jGroupOn.optString("productId");
				if (StringUtils.isNotBlank(productId)) {
					JSONObject jProduct = IsoneModulesEngine.productService
							.getProduct(productId);
					if (jProduct == null) {
						count--;
						continue;
					}

					// Beyond existing, the product itself must pass ProductUtil.isCanPublish. A
					// deal without productId skips both product checks and gets no productLogo.
					boolean isCanPublish = ProductUtil.isCanPublish(productId,
							jProduct);
					if (!isCanPublish) {
						count--;
						continue;
					}

					JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
					String productLogo = defaultPath;
					if (dynaAttrs != null) {
						productLogo = GroupOnUtil.getProductLogo(dynaAttrs,
								size, productLogo);
					}
					jGroupOn.put("productLogo", productLogo);

				}

				JSONArray jGroupSkuArray = jGroupOn.getJSONArray("skuIds");
				JSONObject jGroupSku = (JSONObject) jGroupSkuArray.get(0);
				String skuId = jGroupSku.optString("skuId");
				jGroupOn.put("skuId", skuId);
				// sellableCount is read right after getSellableCount puts it. A deal with 0 or
				// less left is skipped without changing count.
				GroupOnUtil.getSellableCount(jGroupOn, grouponId);
				if (jGroupOn.optLong("sellableCount") <= 0) {
					continue;
				}
				GroupOnUtil.getOnceMustBuyCount(jGroupOn, grouponId);
				GroupOnUtil.setGroupOnTime(jGroupOn);
				result.add(jGroupOn);
				// The cap applies in column order before sorting, so the first number qualifying
				// deals of the column are kept, and only those are reordered by time.
				if (result.size() >= number) {
					break;
				}
			}

			// 按时间字符串升序排序
			Collections.sort(result, new Comparator<JSONObject>() {
				// Strings compare character by character, so the order follows time only when
				// getGroupOnLastStringTime returns one fixed-width format; for example "10" sorts
				// before "9".
				public int compare(JSONObject o1, JSONObject o2) {
					String o1Time = GroupOnUtil.getGroupOnLastStringTime(o1);
					String o2Time = GroupOnUtil.getGroupOnLastStringTime(o2);
					return o1Time.compareTo(o2Time);
				}
			});

			// pageCount is derived from count, not from lists.size().
			int pageCount = (count + number - 1) / number;
			model.put("lists", result);
			model.put("count", count);
			model.put("page", 1);
			model.put("pageCount", pageCount);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	/**
	 * 系统推荐并且在正在开始中的团购 传入特定栏目Id，按时间升序排序，分页返回
	 */
	public static ConcurrentHashMapExt getSystemGroupOnUnStartPageList(
			String cmdColumnId, String size, String defaultPath, int page,
			int number) throws Exception {
		// Filters the whole column with the same chain as getSystemGroupOnUnStartList but without
		// a cap. It sorts all survivors by time and only then cuts the requested page, so page
		// order follows time across the whole column.
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		try {

			ISortList isortList = IsoneModulesEngine.commendService.getList(
					"head_merchant", cmdColumnId, "g");
			int count = (int) isortList.getSize();

			List<SortListObject> list = isortList.getRange(0, count);
			List<JSONObject> commends = IsoneModulesEngine.commendService
					.getListData(list, false);
			List<String> objIds = new Vector<String>();
			for (JSONObject jCommend : commends) {
				if (jCommend == null) {
					count--;
					continue;
				}

				if (StringUtils.isNotBlank(jCommend.optString("dateTime"))) {
					long nowtime = System.currentTimeMillis();
					String[] dateData = jCommend.optString("dateTime").split(
							",");
					if (dateData.length > 0
							&& StringUtils.isNotBlank(dateData[0])) {
						long starttime = Long.parseLong(dateData[0]);
						if (starttime > nowtime) {
							// Every skip here and in the next loop decrements count, so count
							// tracks result.size() when each id yields one record; the subList
							// bounds below depend on that.
							count--;
							continue;
						}
					}
					if (dateData.length == 2
							&& StringUtils.isNotBlank(dateData[1])) {
						long endtime = Long.parseLong(dateData[1]);
						if (endtime < nowtime) {
							count--;
							continue;
						}
					}

				}
				String oid = jCommend.getString("objId");
				objIds.add(oid);
			}
			List<JSONObject> listData = IsoneModulesEngine.groupOnService
					.getListDataByIds(objIds, false);
			List<JSONObject> result = new Vector<JSONObject>();
			for (JSONObject jGroupOn : listData) {
				String grouponId = jGroupOn.optString("id");
				boolean isDelete = GroupOnUtil.isDelete(jGroupOn);
				if (isDelete) {
					count--;
					continue;
				}

				boolean isPublish = GroupOnUtil.isPublish(jGroupOn);
				if (!isPublish) {
					count--;
					continue;
				}

				String groupOnState = GroupOnUtil.getGroupOnState(jGroupOn);
				if (!"0".equals(groupOnState)) {
					count--;
					continue;
				}

				String isShowPhone = jGroupOn.optString("isShowPhone");
				if ("1".equals(isShowPhone)) {
					count--;
					continue;
				}

				String productId = jGroupOn.optString("productId");
				if (StringUtils.isNotBlank(productId)) {
					JSONObject jProduct = IsoneModulesEngine.productService
							.getProduct(productId);
					if (jProduct == null) {
						count--;
						continue;
					}

					boolean isCanPublish = ProductUtil.isCanPublish(productId,
							jProduct);
					if (!isCanPublish) {
						count--;
						continue;
					}

					JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
					String productLogo = defaultPath;
					if (dynaAttrs != null) {
						productLogo = GroupOnUtil.getProductLogo(dynaAttrs,
								size, productLogo);
					}
					jGroupOn.put("productLogo", productLogo);

				}

				JSONArray jGroupSkuArray = jGroupOn.getJSONArray("skuIds");
				JSONObject jGroupSku = (JSONObject) jGroupSkuArray.get(0);
				String skuId = jGroupSku.optString("skuId");
				jGroupOn.put("skuId", skuId);
				GroupOnUtil.getSellableCount(jGroupOn, grouponId);
				if (jGroupOn.optLong("sellableCount") <= 0) {
					count--;
					continue;
				}
				GroupOnUtil.getOnceMustBuyCount(jGroupOn, grouponId);
				GroupOnUtil.setGroupOnTime(jGroupOn);
				result.add(jGroupOn);

			}

			// 按时间字符串升序排序
			Collections.sort(result, new Comparator<JSONObject>() {
				public int compare(JSONObject o1, JSONObject o2) {
					String o1Time = GroupOnUtil.getGroupOnLastStringTime(o1);
					String o2Time = GroupOnUtil.getGroupOnLastStringTime(o2);
					return o1Time.compareTo(o2Time);
				}
			});

			// 开始截取分页数据
			int start = (page - 1) * number;
			int last;
			if (start + number > count) {
				last = count;
			} else {
				last = start + number;
			}
			int pageCount = (count + number - 1) / number;

			// The page is a subList view of result. Example: 23 survivors, page 3 and number 10
			// give start 20 and last 23, returning the last 3; pageCount is (23 + 9) / 10 = 3. A
			// page past the end makes subList throw, and the catch returns an empty model.
			List<JSONObject> listPart = result.subList(start, last);

			model.put("lists", listPart);
			model.put("count", count);
			model.put("page", page);
			model.put("pageCount", pageCount);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	public static List<JSONObject> getGroupOnTodayListByMerchantNColumn(
			String merchantId, String columnId) {
		// Returns every publishable, non-phone deal of one column for a merchant, with end time
		// and pos set. It applies no today check, no state buckets and no sort.
		List<JSONObject> result = new ArrayList<JSONObject>();
		try {
			ISortList isortList = IsoneModulesEngine.groupOnService
					.getListByColumn(columnId, merchantId);
			long count = isortList.getSize();

			List<SortListObject> list = isortList.getRange(0, (int) count);
			List<JSONObject> listData = IsoneModulesEngine.groupOnService
					.getListData(list, false);
			for (JSONObject jGroupOn : listData) {
				boolean isCanPublish = GroupOnUtil.isCanPublished(jGroupOn);
				if (!isCanPublish) {
					continue;
				}

				String isShowPhone = jGroupOn.optString("isShowPhone");
				if ("1".equals(isShowPhone)) {
					continue;
				}

				GroupOnUtil.setGroupOnEndTime(jGroupOn);
				// setGroupOnPos gets columnId here, whereas the merchant-wide today lists pass an
				// empty id.
				GroupOnUtil.setGroupOnPos(jGroupOn, columnId);

				result.add(jGroupOn);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/*
	 * 获取今日热抢，商品不存在的团购不返回
	 */
	public static List<JSONObject> getGroupOnTodayList(String size,
			String defaultPath, String merchantId) throws Exception {
		// Passing a null request means getFirstMovementByMerchant finds no area id, so the
		// organization search is never used through this overload.
		return GroupOnFunction.getGroupOnTodayList(size, defaultPath,
				merchantId, null);
	}

	/**
	 * Builds today's list from getFirstMovementByMerchant, keeping deals whose product exists and
	 * whose buyTime covers today. Unstarted and over deals are appended after the running ones,
	 * which keep the pos order getFirstMovements gave them. No replacement list is used when every
	 * deal is over.
	 */
	public static List<JSONObject> getGroupOnTodayList(String size,
			String defaultPath, String merchantId, HttpServletRequest request)
			throws Exception {
		List<JSONObject> result = new ArrayList<JSONObject>();
		try {
			List<JSONObject> listData = GroupOnFunction
					.getFirstMovementByMerchant(merchantId, "", request);

			List<JSONObject> beUnStartMove = new ArrayList<JSONObject>();
			List<JSONObject> beEndMove = new ArrayList<JSONObject>();
			for (JSONObject jGroupOn : listData) {
				String isShowPhone = jGroupOn.optString("isShowPhone");
				if ("1".equals(isShowPhone)) {
					continue;
				}

				String grouponId = jGroupOn.optString("id");
				String productId = jGroupOn.optString("productId");
				String productLogo = defaultPath;
				if (StringUtils.isNotBlank(productId)) {
					JSONObject jProduct = IsoneModulesEngine.productService
							.getProduct(productId);
					if (jProduct == null || jProduct.length() == 0) {
						/*
						 * 商品不存在时从热抢中去除
						 */
						continue;
					}
					JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
					if (dynaAttrs != null) {
						productLogo = GroupOnUtil.getProductLogo(dynaAttrs,
								size, productLogo);
					}
					// productLogo is put only when the deal has a productId; a deal without one
					// gets no productLogo here.
					jGroupOn.put("productLogo", productLogo);
				}
				boolean isToday = checkGroupOnToday(jGroupOn);
				if (!isToday) {
					continue;
				}

				// getGroupState puts the state field read on the next line. Any value other than
				// over and unStart counts as running.
				GroupOnUtil.getGroupState(jGroupOn);

				String currState = jGroupOn.optString("state");
				if (currState.equals("over")) {
					beEndMove.add(jGroupOn);
					continue;
				} else if (currState.equals("unStart")) {
					beUnStartMove.add(jGroupOn);
					continue;
				}

				result.add(jGroupOn);

			}

			result.addAll(beUnStartMove);// 即将开始其次
			result.addAll(beEndMove);// 最后
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/*
	 * 手机端: 获取今日热抢
	 */
	public static List<JSONObject> getPhoneGroupOnTodayList(String size,
			String defaultPath, String merchantId) throws Exception {
		return GroupOnFunction.getPhoneGroupOnTodayList(size, defaultPath,
				merchantId, null);
	}

	/**
	 * Same as getGroupOnTodayList, except that isShowPhone is not checked, so phone-flagged deals
	 * are included.
	 */
	public static List<JSONObject> getPhoneGroupOnTodayList(String size,
			String defaultPath, String merchantId, HttpServletRequest request)
			throws Exception {
		List<JSONObject> result = new ArrayList<JSONObject>();
		try {
			List<JSONObject> listData = GroupOnFunction
					.getFirstMovementByMerchant(merchantId, "", request);

			List<JSONObject> beUnStartMove = new ArrayList<JSONObject>();
			List<JSONObject> beEndMove = new ArrayList<JSONObject>();
			for (JSONObject jGroupOn : listData) {
				String grouponId = jGroupOn.optString("id");
				String productId = jGroupOn.optString("productId");
				String productLogo = defaultPath;
				if (StringUtils.isNotBlank(productId)) {
					JSONObject jProduct = IsoneModulesEngine.productService
							.getProduct(productId);
					if (jProduct == null || jProduct.length() == 0) {
						/*
						 * 商品不存在时从热抢中去除
						 */
						continue;
					}
					JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
					if (dynaAttrs != null) {
						productLogo = GroupOnUtil.getProductLogo(dynaAttrs,
								size, productLogo);
					}
					jGroupOn.put("productLogo", productLogo);
				}
				boolean isToday = checkGroupOnToday(jGroupOn);
				if (!isToday) {
					continue;
				}

				GroupOnUtil.getGroupState(jGroupOn);

				String currState = jGroupOn.optString("state");
				if (currState.equals("over")) {
					beEndMove.add(jGroupOn);
					continue;
				} else if (currState.equals("unStart")) {
					beUnStartMove.add(jGroupOn);
					continue;
				}

				result.add(jGroupOn);

			}

			result.addAll(beUnStartMove);// 即将开始其次
			result.addAll(beEndMove);// 最后
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same as getGroupOnTodayList, restricted to columnId and always without a request. columnId
	 * also becomes the id passed to setGroupOnPos inside getFirstMovementByMerchant.
	 */
	public static List<JSONObject> getGroupOnTodayListByColumn(String size,
			String defaultPath, String columnId, String merchantId)
			throws Exception {
		List<JSONObject> result = new ArrayList<JSONObject>();
		try {
			List<JSONObject> listData = GroupOnFunction
					.getFirstMovementByMerchant(merchantId, columnId, null);

			List<JSONObject> beUnStartMove = new ArrayList<JSONObject>();
			List<JSONObject> beEndMove = new ArrayList<JSONObject>();
			for (JSONObject jGroupOn : listData) {
				String isShowPhone = jGroupOn.optString("isShowPhone");
				if ("1".equals(isShowPhone)) {
					continue;
				}

				String grouponId = jGroupOn.optString("id");
				String productId = jGroupOn.optString("productId");
				String productLogo = defaultPath;
				if (StringUtils.isNotBlank(productId)) {
					JSONObject jProduct = IsoneModulesEngine.productService
							.getProduct(productId);
					if (jProduct == null || jProduct.length() == 0) {
						/*
						 * 商品不存在时从热抢中去除
						 */
						continue;
					}
					JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
					if (dynaAttrs != null) {
						productLogo = GroupOnUtil.getProductLogo(dynaAttrs,
								size, productLogo);
					}
					jGroupOn.put("productLogo", productLogo);
				}
				boolean isToday = checkGroupOnToday(jGroupOn);
				if (!isToday) {
					continue;
				}

				GroupOnUtil.getGroupState(jGroupOn);

				String currState = jGroupOn.optString("state");
				if (currState.equals("over")) {
					beEndMove.add(jGroupOn);
					continue;
				} else if (currState.equals("unStart")) {
					beUnStartMove.add(jGroupOn);
					continue;
				}
				result.add(jGroupOn);

			}

			result.addAll(beUnStartMove);// 即将开始其次
			result.addAll(beEndMove);// 最后
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static ConcurrentHashMapExt getGroupOnExpiredList(String merchantId,
			String size, String defaultPath, int page, int number) {
		// A null request means no area id is found, so the organization search branch is never
		// taken through this overload.
		return GroupOnFunction.getGroupOnExpiredList(merchantId, size,
				defaultPath, page, number, null);
	}

	/* 获取已经结束的列表 */
	public static ConcurrentHashMapExt getGroupOnExpiredList(String merchantId,
			String size, String defaultPath, int page, int number,
			HttpServletRequest request) {
		// Picks a source: an organization search by area id when organizations are enabled and the
		// area is known, else the merchant's expired list, else the global one. It keeps only
		// records in state "-1" and pages the filtered, sorted list in memory.
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		try {
			ISortList isortList = null;
			List<String> ids = null;
			List<JSONObject> listData = null;
			int count = 0;
			boolean isEnableOrganization = MerchantSysArgumentUtil
					.isEnableOrganization();
			String organizationId = null;
			if (request != null) {
				organizationId = OrganizationFunction.getCurAreaId(request);
			}
			if (isEnableOrganization
					&& StringUtils.isNotBlank(organizationId)) {
				GroupOnSearchArgs searchArgs = new GroupOnSearchArgs();
				searchArgs.setOrganization(organizationId);
				SearchResults searchResults = IsoneFulltextSearchEngine.searchServices
						.search(searchArgs);
				ids = searchResults.getLists();
			} else {
				// On this path merchantId must be non-null, because a null value throws at equals
				// and the catch returns an empty model. A blank merchantId falls through to the
				// global expired list.
				if (!merchantId.equals("head_merchant")
						&& !StringUtils.isBlank(merchantId)) {
					isortList = IsoneModulesEngine.groupOnService
							.getMerchantExpiredList(merchantId);
				} else {
					isortList = IsoneModulesEngine.groupOnService
							.getExpiredList();
				}
			}
			if (isortList != null) {
				count = (int) isortList.getSize();

				// The whole list is loaded, because filtering and sorting happen before the page
				// is cut.
				List<SortListObject> list = isortList.getRange(0, -1);
				listData = IsoneModulesEngine.groupOnService.getListData(list,
						false);
			} else {
				// On the search path, count starts as the number of ids found.
				count = ids.size();
				listData = IsoneModulesEngine.groupOnService.getListDataByIds(
						ids, false);
			}
			List<JSONObject> result = new Vector<JSONObject>();
			for (JSONObject jGroupOn : listData) {
				String groupOnState = GroupOnUtil.getGroupOnState(jGroupOn);
				// Any state other than "-1" is dropped and subtracted from count.
				if (!groupOnState.equals("-1")) {
					count--;
					continue;
				}

				String grouponId = jGroupOn.optString("id");

				boolean isDelete = GroupOnUtil.isDelete(jGroupOn);
				if (isDelete) {
					count--;
					// Deleted or unpublished records are also removed from the stored expired
					// list, so this read changes what later calls return. Phone-flagged or
					// productless records are skipped without removal.
					IsoneModulesEngine.groupOnService
							.deleteGroupOnFromExpiredList(grouponId);
					continue;
				}

				boolean isPublish = GroupOnUtil.isPublish(jGroupOn);
				if (!isPublish) {
					count--;
					IsoneModulesEngine.groupOnService
							.deleteGroupOnFromExpiredList(grouponId);
					continue;
				}
				
				String isShowPhone = jGroupOn.optString("isShowPhone");
				if ("1".equals(isShowPhone)) {
					count--;
					continue;
				}

				String productId = jGroupOn.optString("productId");
				if (StringUtils.isNotBlank(productId)) {
					JSONObject jProduct = IsoneModulesEngine.productService
							.getProduct(productId);
					if (jProduct == null || jProduct.length() == 0) {
						count--;
						continue;
					}
					JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
					String productLogo = defaultPath;
					if (dynaAttrs != null) {
						productLogo = GroupOnUtil.getProductLogo(dynaAttrs,
								size, productLogo);
					}

					jGroupOn.put("productLogo", productLogo);
				}
				long startTime = GroupOnUtil.getGroupOnStartTime(jGroupOn);
				// The start time is formatted as year, month and day, each followed by the literal
				// character 年, 月 or 日, and stored as groupTime.
				String groupTime = DateUtil.getStringDate(new Date(startTime),
						"yyyy年MM月dd日");
				jGroupOn.put("groupTime", groupTime);

				GroupOnUtil.getSellableCount(jGroupOn, grouponId);
				GroupOnUtil.setGroupOnPos(jGroupOn, "");
				result.add(jGroupOn);
			}

			// Both sorts are stable, so the second one decides the order: later start comes first,
			// and pos only breaks ties between equal start times. This reverses the priority used
			// by the today lists.
			Collections.sort(result, new PosComparator());
			Collections.sort(result, new BuyTimeComparator());

			int start = (page - 1) * number;
			int last;
			if (start + number > count) {
				last = count;
			} else {
				last = start + number;
			}

			int pageCount = (count + number - 1) / number;
			// count was decremented for every dropped record, so it equals result.size() when each
			// source entry yields one record. Example: 17 survivors, page 2 and number 10 give
			// subList(10, 17) and a pageCount of 2.
			List<JSONObject> listPart = result.subList(start, last);
			model.put("lists", listPart);
			model.put("count", count);
			model.put("page", page);
			model.put("pageCount", pageCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	public static ConcurrentHashMapExt getGroupOnExpiredListByColumn(
			String merchantId, String columnId, String size,
			String defaultPath, int page, int number) {
		// A non-blank columnId narrows the merchant's expired list to that column. head_merchant
		// or a blank merchantId uses the global list and ignores columnId. No state check or sort
		// is applied.
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		try {
			ISortList isortList = null;
			if (!merchantId.equals("head_merchant")
					&& !StringUtils.isBlank(merchantId)) {
				if (StringUtils.isNotBlank(columnId)) {
					isortList = IsoneModulesEngine.groupOnService
							.getMerchantExpiredListByColumn(columnId,
									merchantId);
				} else {
					isortList = IsoneModulesEngine.groupOnService
							.getMerchantExpiredList(merchantId);
				}
			} else {
				isortList = IsoneModulesEngine.groupOnService.getExpiredList();
			}
			// Paging happens at the store before filtering. Example: 35 entries, page 4 and number
			// 10 give start 30 and a length of 5; records dropped later reduce count, but the page
			// is not refilled.
			int count = (int) isortList.getSize();
			int start = (page - 1) * number;
			long last;
			if (start + number > count) {
				last = (long) count;
			} else {
				last = start + number;
			}
			last = last - start;
			List<SortListObject> list = isortList.getRange(start, (int) last);
			List<JSONObject> listData = IsoneModulesEngine.groupOnService
					.getListData(list, false);
			List<JSONObject> result = new Vector<JSONObject>();
			for (JSONObject jGroupOn : listData) {
				String grouponId = jGroupOn.optString("id");
				boolean isDelete = GroupOnUtil.isDelete(jGroupOn);
				if (isDelete) {
					count--;
					IsoneModulesEngine.groupOnService
							.deleteGroupOnFromExpiredList(grouponId);
					continue;
				}

				boolean isPublish = GroupOnUtil.isPublish(jGroupOn);
				if (!isPublish) {
					count--;
					IsoneModulesEngine.groupOnService
							.deleteGroupOnFromExpiredList(grouponId);
					continue;
				}

				String isShowPhone = jGroupOn.optString("isShowPhone");
				if ("1".equals(isShowPhone)) {
					count--;
					continue;
				}

				String productId = jGroupOn.optString("productId");
				if (StringUtils.isNotBlank(productId)) {
					JSONObject jProduct = IsoneModulesEngine.productService
							.getProduct(productId);
					if (jProduct == null || jProduct.length() == 0) {
						count--;
						continue;
					}
					JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
					String productLogo = defaultPath;
					if (dynaAttrs != null) {
						productLogo = GroupOnUtil.getProductLogo(dynaAttrs,
								size, productLogo);
					}

					jGroupOn.put("productLogo", productLogo);
				}
				long startTime = GroupOnUtil.getGroupOnStartTime(jGroupOn);
				String groupTime = DateUtil.getStringDate(new Date(startTime),
						"yyyy年MM月dd日");
				jGroupOn.put("groupTime", groupTime);

				GroupOnUtil.getSellableCount(jGroupOn, grouponId);
				GroupOnUtil.setGroupOnPos(jGroupOn, columnId);
				result.add(jGroupOn);
			}

			int pageCount = (count + number - 1) / number;
			model.put("lists", result);
			model.put("count", count);
			model.put("page", page);
			model.put("pageCount", pageCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	/* 即将开始 */
	public static List<JSONObject> getGroupOnUnStartList(String size,
			String defaultPath, String merchantId) throws Exception {
		// Lists a merchant's upcoming deals. A deal must be published, must not get -1 from
		// getGroupOnUnStartTime, must not be phone-flagged and must have an existing product; each
		// kept deal gets groupTime and pos.
		List<JSONObject> result = new ArrayList<JSONObject>();
		try {
			ISortList isortList = IsoneModulesEngine.groupOnService
					.getUnStartList(merchantId);
			int count = (int) isortList.getSize();
			List<SortListObject> list = isortList.getRange(0, count);
			List<JSONObject> listData = IsoneModulesEngine.groupOnService
					.getListData(list, false);
			for (JSONObject jGroupOn : listData) {
				boolean isCanPublish = GroupOnUtil.isPublish(jGroupOn);
				if (!isCanPublish) {
					continue;
				}

				long unstartTime = GroupOnUtil.getGroupOnUnStartTime(jGroupOn);
				long noticeTime = 0L;// 即将开始的提前时间
				JSONObject jSystemArgs = SysArgumentFunction.getSysArgument("",
						"col_sysargument",
						"GroupOnNoticeTime");
				if (null != jSystemArgs) {
					noticeTime = jSystemArgs.optLong("value");
				}
				if (unstartTime == -1) {
					continue;
				}

				String isShowPhone = jGroupOn.optString("isShowPhone");
				if ("1".equals(isShowPhone)) {
					continue;
				}

				String productId = jGroupOn.optString("productId");
				if (StringUtils.isNotBlank(productId)) {
					JSONObject jProduct = IsoneModulesEngine.productService
							.getProduct(productId);
					if (jProduct == null || jProduct.length() == 0) {
						count--;
						continue;
					}
					JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
					String productLogo = defaultPath;
					if (dynaAttrs != null) {
						productLogo = GroupOnUtil.getProductLogo(dynaAttrs,
								size, productLogo);
					}
					jGroupOn.put("productLogo", productLogo);
				}
				long startTime = GroupOnUtil.getGroupOnStartTime(jGroupOn);
				String groupTime = DateUtil.getStringDate(new Date(startTime),
						"yyyy年MM月dd日");
				jGroupOn.put("groupTime", String.valueOf(groupTime));

				GroupOnUtil.setGroupOnPos(jGroupOn, "");
				result.add(jGroupOn);
				// Sorting after every add keeps result in pos order at all times, so an exception
				// that stops the loop part way still returns a sorted list.
				Collections.sort(result, new PosComparator());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/* 即将开始 */
	public static List<JSONObject> getGroupOnUnStartListByColumn(String size,
			String defaultPath, String merchantId, String columnId)
			throws Exception {
		// Same as getGroupOnUnStartList for one column, with pos set for columnId; the result is
		// not sorted.
		List<JSONObject> result = new ArrayList<JSONObject>();
		try {
			ISortList isortList = IsoneModulesEngine.groupOnService
					.getUnStartListByColumn(columnId, merchantId);
			int count = (int) isortList.getSize();
			List<SortListObject> list = isortList.getRange(0, count);
			List<JSONObject> listData = IsoneModulesEngine.groupOnService
					.getListData(list, false);
			for (JSONObject jGroupOn : listData) {
				boolean isCanPublish = GroupOnUtil.isPublish(jGroupOn);
				if (!isCanPublish) {
					count--;
					continue;
				}

				long unstartTime = GroupOnUtil.getGroupOnUnStartTime(jGroupOn);
				long noticeTime = 0L;// 即将开始的提前时间
				JSONObject jSystemArgs = SysArgumentFunction.getSysArgument("",
						"col_sysargument",
						"GroupOnNoticeTime");
				if (null != jSystemArgs) {
					noticeTime = jSystemArgs.optLong("value");
				}
				if (unstartTime == -1) {
					count--;
					continue;
				}

				String isShowPhone = jGroupOn.optString("isShowPhone");
				if ("1".equals(isShowPhone)) {
					count--;
					continue;
				}

				String productId = jGroupOn.optString("productId");
				if (StringUtils.isNotBlank(productId)) {
					JSONObject jProduct = IsoneModulesEngine.productService
							.getProduct(productId);
					if (jProduct == null || jProduct.length() == 0) {
						count--;
						continue;
					}
					JSONObject dynaAttrs = jProduct.optJSONObject("DynaAttrs");
					String productLogo = defaultPath;
					if (dynaAttrs != null) {
						productLogo = GroupOnUtil.getProductLogo(dynaAttrs,
								size, productLogo);
					}
					jGroupOn.put("productLogo", productLogo);
				}
				long startTime = GroupOnUtil.getGroupOnStartTime(jGroupOn);
				String groupTime = DateUtil.getStringDate(new Date(startTime),
						"yyyy年MM月dd日");
				jGroupOn.put("groupTime", String.valueOf(groupTime));

				GroupOnUtil.setGroupOnPos(jGroupOn, columnId);
				result.add(jGroupOn);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * "SKU_ID_GROUPON" is the key for the deal as a whole; checkCanBuyGroupOn reads the same key
	 * as the deal's total remaining stock.
	 */
	public static long getSellableCount(String grouponId) throws Exception {
		return IsoneModulesEngine.pskuService.getSellableCountFromMall(
				grouponId, "SKU_ID_GROUPON");
	}

	public static long getSellableCount(String grouponId, String skuId)
			throws Exception {
		return IsoneModulesEngine.pskuService.getSellableCountFromMall(
				grouponId, skuId);
	}

	/**
	 * Minimum purchase quantity under the deal-wide key; getGroupOnSkuIds compares each SKU's
	 * stock against this value.
	 */
	public static long getOnceMustBuyCount(String grouponId) throws Exception {
		return IsoneModulesEngine.pskuService.getOnceMustBuyCount(grouponId,
				"SKU_ID_GROUPON");
	}

	public static long getOnceMustBuyCount(String grouponId, String skuId)
			throws Exception {
		return IsoneModulesEngine.pskuService.getOnceMustBuyCount(grouponId,
				skuId);
	}

	/**
	 * Returns the deal's SKU entries that can be bought, each tagged with scount, its current
	 * sellable count. An entry is kept when its count a is positive and at least the deal-wide
	 * minimum b: a 5 with b 2 is kept, a 1 with b 2 is dropped, and a 0 with b 0 is dropped.
	 */
	public static List<JSONObject> getGroupOnSkuIds(JSONObject jGroupOn) {
		List<JSONObject> result = new Vector<JSONObject>();
		try {
			if (null == jGroupOn || 0 == jGroupOn.length()) {
				return result;
			}

			// optString only checks that skuIds is present and non-blank. If it holds a non-array
			// value, optJSONArray returns null and the loop throws, leaving result empty after the
			// catch.
			String skuIds = jGroupOn.optString("skuIds");
			if (StringUtils.isBlank(skuIds)) {
				return result;
			}

			JSONArray jSkuIds = jGroupOn.optJSONArray("skuIds");
			for (int i = 0; i < jSkuIds.length(); i++) {
				JSONObject jSku = jSkuIds.optJSONObject(i);
				if (null == jSku || 0 == jSku.length()) {
					continue;
				}

				long a = IsoneModulesEngine.pskuService
						.getSellableCountFromMall(jGroupOn.optString("id"),
								jSku.optString("skuId"));
				long b = GroupOnFunction.getOnceMustBuyCount(jGroupOn
						.optString("id"));
				if (a >= b && a > 0) {
					// scount is put on the entry object held in the deal's own skuIds array, so
					// the deal record carries it too.
					jSku.put("scount", a);
					result.add(jSku);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * True only when skuId matches, ignoring case, an entry returned by getGroupOnSkuIds and a
	 * fresh lookup still finds stock; the first matching entry settles the answer. There is no
	 * catch here, so skuId must be non-null whenever that list is non-empty.
	 */
	public static boolean checkIsMatchSkuId(JSONObject jGroupOn, String skuId) {
		boolean isMatch = false;

		List<JSONObject> list = GroupOnFunction.getGroupOnSkuIds(jGroupOn);
		if (null == list || 0 == list.size()) {
			return isMatch;
		}
		for (JSONObject jSku : list) {
			if (null == jSku || 0 == jSku.length()) {
				continue;
			}

			if (StringUtils.isNotBlank(jSku.optString("skuId"))) {
				if (skuId.equalsIgnoreCase(jSku.optString("skuId"))) {
					long a = IsoneModulesEngine.pskuService
							.getSellableCountFromMall(jGroupOn.optString("id"),
									skuId);
					if (a > 0) {
						isMatch = true;
					}
					break;
				}
			}
		}
		return isMatch;
	}

	/**
	 * Always returns an object with hasErr, skuSellableCount and sellableCount. It starts with
	 * hasErr true and zero counts, which is what callers get when no SKU is buyable or an
	 * exception occurs.
	 */
	public static JSONObject checkCanBuyGroupOn(JSONObject jGroupOn,
			String skuId) {
		JSONObject result = new JSONObject();

		boolean hasErr = true;
		long skuSellableCount = 0L;// skuId剩余库存
		long sellableCount = 0L;// 团购总剩余库存

		try {
			result.put("hasErr", hasErr);
			result.put("skuSellableCount", skuSellableCount);
			result.put("sellableCount", sellableCount);

			String grouponId = jGroupOn.optString("id");
			List<JSONObject> list = GroupOnFunction.getGroupOnSkuIds(jGroupOn);
			if (null == list || 0 == list.size()) {
				return result;
			}

			// From here hasErr turns true only if a matching SKU has no stock or the whole deal
			// has none. A skuId that matches no entry leaves skuSellableCount at 0 without an
			// error: with deal-wide stock 7 the result is hasErr false, 0 and 7.
			hasErr = false;

			for (JSONObject jSku : list) {
				if (null == jSku || 0 == jSku.length()) {
					continue;
				}

				if (StringUtils.isNotBlank(jSku.optString("skuId"))) {
					// A null skuId throws here, and the catch then returns the initial values, so
					// hasErr stays true.
					if (skuId.equalsIgnoreCase(jSku.optString("skuId"))) {
						String tempSkuId = jSku.optString("skuId");
						skuSellableCount = IsoneModulesEngine.pskuService
								.getSellableCountFromMall(grouponId, tempSkuId);
						if (skuSellableCount <= 0) {
							hasErr = true;
						}
					}
				}
			}

			sellableCount = IsoneModulesEngine.pskuService
					.getSellableCountFromMall(grouponId, "SKU_ID_GROUPON");
			if (sellableCount <= 0) {
				hasErr = true;
			}

			result.put("hasErr", hasErr);
			result.put("skuSellableCount", skuSellableCount);
			result.put("sellableCount", sellableCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static List<JSONObject> getNormalGroupOnsByDay(String merchantId,
			String columnId, String productId, String skuId,
			boolean isInclude) {
		// Searches published deals (publishState "1") by whichever filters are non-blank. It keeps
		// records whose getGroupOnStateByDay is "1", that are not phone-flagged and for which
		// checkCanBuyGroupOn reports no error for skuId.
		List<JSONObject> result = new Vector<JSONObject>();
		try {
			GroupOnSearchArgs searchs = new GroupOnSearchArgs();
			if (StringUtils.isNotBlank(merchantId)) {
				searchs.setMerchantId(merchantId);
			}
			// With isInclude true, columnId is used as a path filter; with false it is an exact
			// column filter.
			if (StringUtils.isNotBlank(columnId)) {
				if (!isInclude) {
					searchs.setColumnId(columnId);
				} else {
					searchs.setPath(columnId);
				}
			}

			if (StringUtils.isNotBlank(productId)) {
				searchs.setProductId(productId);
			}

			if (StringUtils.isNotBlank(skuId)) {
				searchs.setSkuId(skuId);
			}

			searchs.setPublishState("1");

			List<String> ids = new Vector<String>();

			SearchResults searchResult = IsoneFulltextSearchEngine.searchServices
					.search(searchs);
			ids = searchResult.getLists();

			List<JSONObject> tempResult = IsoneModulesEngine.groupOnService
					.getListDataByIds(ids, false);
			if (null != tempResult && tempResult.size() > 0) {
				for (JSONObject jObj : tempResult) {
					if (null == jObj || 0 == jObj.length()) {
						continue;
					}
					String grouponStateDay = GroupOnUtil
							.getGroupOnStateByDay(jObj);
					if (!grouponStateDay.equals("1")) {
						continue;
					}
					JSONObject jCanBuyGroupOn = checkCanBuyGroupOn(jObj, skuId);
					if (null == jCanBuyGroupOn || 0 == jCanBuyGroupOn.length()) {
						continue;
					}

					String isShowPhone = jObj.optString("isShowPhone");
					if ("1".equals(isShowPhone)) {
						continue;
					}

					boolean hasErr = jCanBuyGroupOn.optBoolean("hasErr");
					if (hasErr) {
						continue;
					}
					result.add(jObj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static List<JSONObject> getNormalGroupOnsByTime(String merchantId,
			String columnId, String productId, String skuId,
			boolean isInclude) {
		// Same search and checks as getNormalGroupOnsByDay, except that the state test uses
		// getGroupOnState and drops only "-1", so any other state passes.
		List<JSONObject> result = new Vector<JSONObject>();
		try {
			GroupOnSearchArgs searchs = new GroupOnSearchArgs();
			if (StringUtils.isNotBlank(merchantId)) {
				searchs.setMerchantId(merchantId);
			}
			if (StringUtils.isNotBlank(columnId)) {
				if (!isInclude) {
					searchs.setColumnId(columnId);
				} else {
					searchs.setPath(columnId);
				}
			}

			if (StringUtils.isNotBlank(productId)) {
				searchs.setProductId(productId);
			}

			if (StringUtils.isNotBlank(skuId)) {
				searchs.setSkuId(skuId);
			}

			searchs.setPublishState("1");
			List<String> ids = new Vector<String>();

			SearchResults searchResult = IsoneFulltextSearchEngine.searchServices
					.search(searchs);
			ids = searchResult.getLists();

			List<JSONObject> tempResult = IsoneModulesEngine.groupOnService
					.getListDataByIds(ids, false);
			if (null != tempResult && tempResult.size() > 0) {
				for (JSONObject jObj : tempResult) {
					if (null == jObj || 0 == jObj.length()) {
						continue;
					}
					String grouponStateDay = GroupOnUtil
							.getGroupOnState(jObj);
					if (grouponStateDay.equals("-1")) {
						continue;
					}
					JSONObject jCanBuyGroupOn = checkCanBuyGroupOn(jObj, skuId);
					if (null == jCanBuyGroupOn || 0 == jCanBuyGroupOn.length()) {
						continue;
					}

					String isShowPhone = jObj.optString("isShowPhone");
					if ("1".equals(isShowPhone)) {
						continue;
					}

					boolean hasErr = jCanBuyGroupOn.optBoolean("hasErr");
					if (hasErr) {
						continue;
					}
					result.add(jObj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Decides whether userId may join the deal. A blank userId, or a deal that getGroupOn rejects,
	 * gives false. A missing rule or a blank rule value gives true. Value "0" requires the deal's
	 * userGroup id among the member's effective group ids, and any other value defers to
	 * MemberListService with memberListFieldId.
	 */
	public static boolean matchGroupOnByMemberList(String jGroupOnId,
			String userId) {
		// match starts true and is replaced only by the member-list call, so an exception raised
		// before that call returns true.
		boolean match = true;

		try {
			if (StringUtils.isBlank(userId)) {
				return false;
			}
			JSONObject jGroupOn = GroupOnFunction.getGroupOn(jGroupOnId);
			if (null == jGroupOn) {
				return false;
			}

			JSONObject useRuleObject = jGroupOn
					.optJSONObject("useRuleObject");
			if (null == useRuleObject || 0 == useRuleObject.length())
				return true;

			String value = useRuleObject.optString("value");
			if (StringUtils.isBlank(value))
				return true;

			if (StringUtils.equalsIgnoreCase(value, "0")) {
				JSONObject userGroup = jGroupOn.optJSONObject("userGroup");
				if (null != userGroup && 0 != userGroup.length()) {
					String groupId = userGroup.optString("id");
					if (StringUtils.isBlank(groupId))
						return false;

					boolean isMatched = false;
					Collection<String> groupIds = IsoneModulesEngine.memberService
							.getAllEffectiveGroupIds(userId);
					// The loop does not stop at the first hit; the answer is true if any id is
					// equal.
					for (String tempGroupId : groupIds) {
						if (tempGroupId.equals(groupId)) {
							isMatched = true;
						}
					}
					return isMatched;

				} else {
					return false;
				}

			} else {
				String memberListFieldId = jGroupOn
						.optString("memberListFieldId");
				if (StringUtils.isBlank(memberListFieldId))
					return false;
				match = MemberListService.getBusinessRuleFromMemberList(
						memberListFieldId, userId);
				System.out.println("memberListFieldId == " + memberListFieldId
						+ "    &userId ==" + userId + "   &match== " + match);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return match;
	}

	// 中间数据，只用来排序 buyTime0越大的放前面
	static class BuyTimeComparator implements Comparator {
		/**
		 * Compares the number before the first "-" in buyTime, larger first, so "2000-3000" sorts
		 * before "1000-5000". A record with no buyTime passes "" to parseLong, and the
		 * NumberFormatException propagates out of Collections.sort.
		 */
		public int compare(Object o1, Object o2) {

			JSONObject r1 = (JSONObject) o1;
			JSONObject r2 = (JSONObject) o2;

			String buyTime1 = r1.optString("buyTime");
			String buyTime2 = r2.optString("buyTime");

			Long beginTime1 = Long.parseLong(buyTime1.split("-")[0]);
			Long beginTime2 = Long.parseLong(buyTime2.split("-")[0]);

			return beginTime2.compareTo(beginTime1);
		}
	}

	// 中间数据，只用来排序 pos越小的放前面
	static class PosComparator implements Comparator {
		/**
		 * optInt gives 0 when pos is absent or not numeric, so such records sort before any record
		 * with a positive pos.
		 */
		public int compare(Object o1, Object o2) {

			JSONObject r1 = (JSONObject) o1;
			JSONObject r2 = (JSONObject) o2;

			Integer pos1 = r1.optInt("pos");
			Integer pos2 = r2.optInt("pos");

			return pos1.compareTo(pos2);

		}
	}

	/**
	 * Picks the source list: a column list when columnId is given, the merchant's own list for
	 * other merchants, and for head_merchant either an organization search of published deals
	 * (when enabled and the area is known) or getNormalList. Every record gets pos for columnId,
	 * then getFirstMovements narrows and orders them.
	 */
	public static List<JSONObject> getFirstMovementByMerchant(String merchantId, String columnId, HttpServletRequest request) {
		List<JSONObject> result = new Vector<JSONObject>();
		try {
			ISortList isortList = null;
			List<String> ids = null;
			List<JSONObject> listData = null;
			
			boolean isEnableOrganization = MerchantSysArgumentUtil.isEnableOrganization();
			String organizationId = null;
			if (request != null) {
				organizationId = OrganizationFunction.getCurAreaId(request);
			}
			
			if (StringUtils.isNotBlank(columnId)) {
				isortList = IsoneModulesEngine.groupOnService.getListByColumn(columnId, merchantId);
			} else {
				// With a blank columnId, merchantId must be non-null; otherwise equals throws and
				// the catch returns the empty result.
				if (!merchantId.equals("head_merchant")) {
					isortList = IsoneModulesEngine.groupOnService.getList(merchantId);
				} else {
					if (isEnableOrganization && StringUtils.isNotBlank(organizationId)) {
						GroupOnSearchArgs searchArgs = new GroupOnSearchArgs();
						searchArgs.setOrganization(organizationId);
						searchArgs.setPublishState("1");
						SearchResults searchResults = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
						ids = searchResults.getLists();
					} else{
						isortList = IsoneModulesEngine.groupOnService.getNormalList(merchantId);
					}
				}
				

			}
			// ids is set only on the search path; every other path sets isortList instead.
			if (ids != null) {
				listData = IsoneModulesEngine.groupOnService.getListDataByIds(ids, false);
			} else {
				List<SortListObject> list = isortList.getRange(0, -1);
				listData = IsoneModulesEngine.groupOnService.getListData(list, false);
			}

			List<JSONObject> tempGroupOns = new Vector<JSONObject>();
			for (JSONObject jGroupOn : listData) {
				// pos is put before getFirstMovements sorts, so PosComparator there reads the
				// position for this columnId.
				GroupOnUtil.setGroupOnPos(jGroupOn, columnId);
				tempGroupOns.add(jGroupOn);
			}
			result = GroupOnFunction.getFirstMovements(tempGroupOns);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sorts the given list in place, later start first, then keeps the records that pass
	 * isCanPublished and returns them sorted by pos. Because the sort is stable, pos ties keep the
	 * later-start-first order. A null or empty input gives an empty list.
	 */
	public static List<JSONObject> getFirstMovements(List<JSONObject> movements) {
		List<JSONObject> result = new Vector<JSONObject>();
		if (null == movements || 0 == movements.size()) {
			return result;
		}
		List<JSONObject> tempResult = new Vector<JSONObject>();

		Collections.sort(movements, new BuyTimeComparator());// 开始时间最迟的第一

		// Formatting now as yyyyMMdd and parsing it back drops the time of day, so the comparisons
		// below are between calendar days.
		long nowL = System.currentTimeMillis();
		Timestamp nowST = new Timestamp(nowL);
		String nowS = DateUtil.getStringDate(nowST, "yyyyMMdd");
		Timestamp now = DateUtil.getDateTimeFormatByString(nowS, "yyyyMMdd");

		for (JSONObject jMovement : movements) {
			if (null == jMovement) {
				continue;
			}
			boolean isCanPublish = GroupOnUtil.isCanPublished(jMovement);
			if (!isCanPublish) {
				continue;
			}
			tempResult.add(jMovement);
		}

		TreeMap<String, List<JSONObject>> tempMap = new TreeMap<String, List<JSONObject>>(
				);

		List<JSONObject> tempMovements = new Vector<JSONObject>();

		if (tempResult.size() == 0) {
			for (JSONObject jMovement : movements) {
				if (null == jMovement) {
					continue;
				}

				boolean isCanPublish = GroupOnUtil.isCanPublished(jMovement);
				if (!isCanPublish) {
					continue;
				}

				// buyTime is "start-end" in epoch milliseconds, and both ends are reduced to
				// calendar days the same way as now.
				String buyTime = jMovement.optString("buyTime");
				String[] btData = buyTime.split("-");

				long startL = Long.parseLong(btData[0]);
				Timestamp startST = new Timestamp(startL);
				String startS = DateUtil.getStringDate(startST, "yyyyMMdd");

				long endL = Long.parseLong(btData[1]);
				Timestamp endST = new Timestamp(endL);
				String endS = DateUtil.getStringDate(endST, "yyyyMMdd");

				Timestamp startTime = DateUtil.getDateTimeFormatByString(startS,
						"yyyyMMdd");
				Timestamp endTime = DateUtil.getDateTimeFormatByString(endS,
						"yyyyMMdd");

				// Skips a record whose start day is before today, whose end day is today or
				// earlier, or whose end day precedes its start day.
				if (startTime.before(now) || endTime.before(now)
						|| endTime.equals(now) || endTime.before(startTime)) {
					continue;
				}
				// Records are grouped under their yyyyMMdd start day, and the fixed-width key
				// makes the TreeMap's string order match calendar order.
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
			if (tempMap.size() == 0) {
				return result;
			} else {
				// 取开始日期最早的一组
				Iterator iterator = tempMap.values().iterator();
				// A TreeMap iterates keys in ascending order, so the first value is the group with
				// the earliest start day.
				while (iterator.hasNext()) {
					List<JSONObject> jMovements = (List<JSONObject>) iterator.next();
					tempResult = jMovements;
					break;
				}
			}
		}
		Collections.sort(tempResult, new PosComparator());// 中间数据，只用来排序位置第一
		result = tempResult;

		return result;
	}
	

	/**
	 * 判断团购是否是当天
	 */
	public static boolean checkGroupOnToday(JSONObject jGroupOn) throws Exception {
		// Reads buyTime as "start-end" epoch milliseconds and reduces start, end and now to the
		// start of their days through getShortDate and a yyyy-MM-dd parse. A deal running from
		// yesterday evening to tomorrow morning counts as today, and one starting tomorrow does
		// not. A buyTime without "-" throws ArrayIndexOutOfBoundsException to the caller.
		String buyTime = jGroupOn.optString("buyTime");
		String[] btData = buyTime.split("-");
		
		long start = Long.parseLong(btData[0]);
		String startstr = DateUtil.getShortDate(start);
		start = DateUtil.getDateTimeFormatByString(startstr, "yyyy-MM-dd").getTime();
		
		long last = Long.parseLong(btData[1]);
		String laststr = DateUtil.getShortDate(last);
		last = DateUtil.getDateTimeFormatByString(laststr, "yyyy-MM-dd").getTime();
		
		String timestr = DateUtil.getShortDate(System.currentTimeMillis());
		long time = DateUtil.getDateTimeFormatByString(timestr, "yyyy-MM-dd").getTime();
		
		// Both bounds are inclusive, so a deal that starts or ends today still counts.
		if (start <= time && last >= time) {
			return true;
		} 
		return false;
	}
}

/*
 * Reads page-manager topic lists from the page manager service for a column and merchant, either
 * from the start, page by page, or with head_merchant's entries first. Each list method fetches
 * the merchant's sorted list, takes a range of SortListObject entries and turns them into JSON
 * through getListData. A blank merchantId falls back to "head_merchant". Exceptions are printed,
 * and an empty list or map is returned.
 */
package net.taltevan.isone.functions.pagemanager;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.pagemanager.PageManagerUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class PageManagerFunction {
	public static JSONObject getPageManagerDetail(String id) throws Exception {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		JSONObject jObj = IsoneModulesEngine.pageManagerService.getPageManager(id);
		if(jObj != null) {
			return PageManagerUtil.setPageManagerTitle(jObj);
		}
		return null;
	}

	/*
	 * 查询专题列表
	 */
	public static List<JSONObject> getPageManagerList(String columnId, String merchantId, int number) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		try {
			if (StringUtils.isBlank(merchantId)) {
				merchantId = "head_merchant";
			}
			ISortList isortList = IsoneModulesEngine.pageManagerService.getList(columnId, merchantId);
			List<SortListObject> list = isortList.getRange(0, number);
			result = IsoneModulesEngine.pageManagerService.getListData(list, false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static List<JSONObject> getIncludeHeadMerchantPageManagerList(String columnId, String merchantId, int number) {
		// A blank merchant delegates to getPageManagerList, which then reads head_merchant's list
		// alone.
		if (StringUtils.isBlank(merchantId))
			return getPageManagerList(columnId, merchantId, number);

		List<JSONObject> result = new ArrayList<JSONObject>();
		try {
			//先取总部的专题
			ISortList headISortList = IsoneModulesEngine.pageManagerService.getList(columnId, "head_merchant");
			List<SortListObject> headList = headISortList.getRange(0, number);
			int headSize = headList.size();
			//如果总部的不够，加上自己的
			if (headSize < number) {
				ISortList isortList = IsoneModulesEngine.pageManagerService.getList(columnId, merchantId);
				List<SortListObject> list = isortList.getRange(0, number - headSize);
				// Appends into the list returned by headISortList.getRange, so head entries keep
				// their place before the merchant's.
				headList.addAll(list);
			}
			result = IsoneModulesEngine.pageManagerService.getListData(headList, false, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static ConcurrentHashMapExt getPageManagerListFirstPage(String columnId, String merchantId, int number) {
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		try {
			if (StringUtils.isBlank(merchantId)) {
				merchantId = "head_merchant";
			}
			ISortList isortList = IsoneModulesEngine.pageManagerService.getList(columnId, merchantId);
			List<SortListObject> list = isortList.getRange(0, number);
			List<JSONObject> result = IsoneModulesEngine.pageManagerService.getListData(list, false, true);
			model.put("lists", result);
			model.put("mid", merchantId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	/*
	 * 分页查询专题列表
	 */
	public static ConcurrentHashMapExt getPageManagerListByPage(String columnId, String merchantId, int page, int number) {
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		try {
			if (StringUtils.isBlank(merchantId)) {
				merchantId = "head_merchant";
			}
			ISortList isortList = IsoneModulesEngine.pageManagerService.getList(columnId, merchantId);
			int count = (int)isortList.getSize();
			// Ceiling division: count 23 with number 10 gives (23 + 9) / 10 = 3 pages; number 0
			// throws ArithmeticException, which the catch turns into an empty model.
			int pageCount = (count + number - 1) / number;
			// Pages are 1-based: page 3 with number 10 starts at index 20.
			int start = (page - 1) * number;
			long last;
			if(start + number > count){
				last = count;
			}
			else{
				last = start + number;
			}
			// Converts the end index into the number of items on this page: for count 23 and page
			// 3, last is 23 and becomes 23 - 20 = 3.
			last = last - start;

			List<SortListObject> list = isortList.getRange(start, (int)last);
			List<JSONObject> result = IsoneModulesEngine.pageManagerService.getListData(list, false, true);
			model.put("lists", result);
			model.put("mid", merchantId);
			model.put("count",count);
			model.put("page",page);
			model.put("pageCount",pageCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	public static JSONObject getSimplePageManager(String mid,String columnId) throws Exception {
		if (StringUtils.isBlank(columnId)) {
			return null;
		}
		JSONObject jobj = IsoneModulesEngine.simpleInfoService.getSimpleInfo(columnId,mid);
		// Returns the service result as is, or null when no simple info exists; a blank columnId
		// returns null without a lookup, while a blank mid is passed through.
		if (jobj != null)
			return jobj;
		return null;
	}
}

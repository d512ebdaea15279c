/*
 * Builds lightweight JSON views of a merchant's service stores and of a user's friend list from
 * sorted id lists provided by the modules engine. Both methods print any exception and swallow it,
 * so callers get whatever was built before the failure instead of an error.
 */
package net.taltevan.isone.functions.servicestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.servicestore.bean.ServiceStoreBean;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ServiceStoreFunction {


	public static List<JSONObject> getServiceStoreList(String merchantId){
		List<JSONObject> records = new ArrayList<JSONObject>();
		try {
			// A null or blank merchant id falls back to a fixed default merchant.
			if (StringUtils.isBlank(merchantId)) {
				merchantId = "m_100";
			}

			int start = 0;
			int limit = 30;

			ISortList iSortList = IsoneModulesEngine.serviceStore.getServiceStoreList(merchantId);
			int rowCount = (int) iSortList.getSize();

			// Pages through the id list 30 at a time and advances by the number of ids actually
			// returned. A null or empty page ends the loop, so the loop stops rather than
			// repeating with no progress.
			while (start < rowCount) {
				List<SortListObject> lists = iSortList.getRange(start, limit);
				if (lists == null || lists.size() == 0) {
					break;
				}
				start += lists.size();
				List<String> ids = Util.getIds(lists);
				List<ServiceStoreBean> storeBeanList = IsoneModulesEngine.serviceStore.getServiceStoreByIds(ids);

				for (ServiceStoreBean storeBean : storeBeanList) {
					JSONObject jRecord = new JSONObject();
					jRecord.put("id", storeBean.getId());
					jRecord.put("name", storeBean.getStoreName());
					records.add(jRecord);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		return records;
	}

	/**
	 * Returns one page of friend records together with the paging totals, in a map with the keys
	 * records, total, pageCount, curPage and limit.
	 */
	public static Map getGoodFriendList(String userId, String page, String limit) {
		Map resultMap = new HashMap();
		try {
			int curPage = 1;
			// A null or unparsable page falls back to 1, and a null or unparsable limit falls back
			// to 10, because Integer.parseInt throws NumberFormatException in both cases.
			try {
				curPage = Integer.parseInt(page);
			} catch (NumberFormatException e) {
				;
			}
			int curLimit = 10;
			try {
				curLimit = Integer.parseInt(limit);
			} catch (NumberFormatException e) {
				;
			}
			// Worked example: page "3" and limit "10" give start 20; with 45 friends, pageCount is
			// (45+9)/10 = 5.
			int start = (curPage - 1) * curLimit;

			ISortList iSortList = IsoneModulesEngine.serviceStore.getGoodFriendList(userId);
			int rowCount = (int) iSortList.getSize();
			// A limit of "0" makes this division throw, and the outer catch then returns an empty
			// map.
			int pageCount = (rowCount + curLimit - 1) / curLimit;
			List<SortListObject> lists = iSortList.getRange(start, curLimit);
			List<JSONObject> userList = IsoneModulesEngine.userService.getListData(lists, false);
			List<JSONObject> records = new ArrayList<JSONObject>(userList.size());

			for (JSONObject jUser : userList) {
				JSONObject jRecord = new JSONObject();
				jRecord.put("id", jUser.optString("id"));
				jRecord.put("loginId", jUser.optString("loginId"));
				jRecord.put("nickName", jUser.optString("nickName"));
				records.add(jRecord);
			}

			resultMap.put("records", records);
			resultMap.put("total", rowCount);
			resultMap.put("pageCount", pageCount);
			resultMap.put("curPage", curPage);
			// Stores the raw limit string as passed in, not the parsed or defaulted value.
			resultMap.put("limit", limit);


		} catch (Exception e) {
			e.printStackTrace();
		}

		return resultMap;
	}
}

/*
 * Reads medication records through the modules engine's medicationRecordService, either one record
 * by id or a member's full record list turned into a single page. Both list methods load every id
 * from the member's sorted list, resolve them to JSON records, and slice the page in memory with
 * the same arithmetic. The shared variant first keeps only records whose isShare text is "1". The
 * list methods return a map with page, pageCount, rowCount and recordlist keys.
 */
package net.taltevan.isone.functions.medicationRecord;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 用药记录
 */
public class MedicationRecordFunction {

	/**
	 * 根据medicationRecord的Id查询mediccationRecord信息
	 * 
	 * @param objId
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getMedicationRecord(String objId) throws Exception {
		// A null or blank id returns null without calling the service.
		if (StringUtils.isBlank(objId)) {
			return null;
		}

		JSONObject jMedicationRecord = IsoneModulesEngine.medicationRecordService.getMedicationRecord(objId);

		return jMedicationRecord;

	}

	/**
	 * 分页获取用药记录列表
	 * 
	 * @param objId 会员ID
	 * @param page 当前页数
	 * @param number 每页数据
	 * @return model
	 * @throws Exception
	 */
	public static ConcurrentHashMapExt getMedicationRecordList(String objId, int page, int number) throws Exception {
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		List<String> ids = null;
		ISortList slist = IsoneModulesEngine.medicationRecordService.getMedicationRecordList(objId);
		// The whole range from 0 to the list size is fetched, so every record is loaded before
		// paging.
		List<SortListObject> lists = slist.getRange(0, (int) slist.getSize());
		ids = Util.getIds(lists);
		List<JSONObject> result = IsoneModulesEngine.medicationRecordService.getMedicationRecordListDataByIds(ids, false);

		// 页面总条数
		int rowCount = result.size();
		int i_start = page;
		// number must be greater than zero because it divides the row count; pageCount rounds up,
		// so 25 rows at 10 per page gives (25+9)/10 = 3.
		int last = 0;
		// 页数
		int pageCount = (rowCount + number - 1) / number;

		List<JSONObject> subResult;
		if (rowCount > 0) {
			// A page of zero or below is sliced as page 1, but the model still reports the page
			// value passed in.
			if (i_start <= 0)
				i_start = 1;
			// 设置循环参数
			int curPage = (i_start - 1) * number;
			// Example: 25 rows, 10 per page, page 3 gives curPage 20 and last 25 (5 rows); page 5
			// gives curPage 40, clamped to 25, and an empty slice.
			if (curPage > rowCount)
				curPage = rowCount;
			if (curPage + number > rowCount)
				last = rowCount;
			else
				last = curPage + number;
			// 截取循环位置的集合
			subResult = result.subList(curPage, last);
		} else {
			// With no rows the empty list is returned as is and pageCount is 0.
			subResult = result;
		}

		model.put("page", page);
		model.put("pageCount", pageCount);
		model.put("rowCount", rowCount);
		model.put("recordlist", subResult);

		return model;
	}

	
	/**
	 * 分页获取已共享的用药记录列表
	 * 
	 * @param objId
	 *            会员ID
	 * @param page
	 *            当前页数
	 * @param number
	 *            每页数据
	 * @return model
	 * @throws Exception
	 */
	public static ConcurrentHashMapExt getAllShareMedicationRecordList(String objId, int page, int number)
			throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		ConcurrentHashMapExt model = new ConcurrentHashMapExt();
		List<String> ids = null;
		ISortList slist = IsoneModulesEngine.medicationRecordService.getMedicationRecordList(objId);
		List<SortListObject> lists = slist.getRange(0, (int) slist.getSize());
		ids = Util.getIds(lists);
		List<JSONObject> resultMedicationRecord = IsoneModulesEngine.medicationRecordService.getMedicationRecordListDataByIds(ids, false);
		for(JSONObject jMedicationRecord : resultMedicationRecord){
			// optString yields "" for a missing field, so records without isShare are left out.
			if("1".equals(jMedicationRecord.optString("isShare"))){
				result.add(jMedicationRecord);
			}
		}
		// 页面总条数
		int rowCount = result.size();
		int i_start = page;
		int last = 0;
		// 页数
		int pageCount = (rowCount + number - 1) / number;

		List<JSONObject> subResult;
		if (rowCount > 0) {
			if (i_start <= 0)
				i_start = 1;
			// 设置循环参数
			int curPage = (i_start - 1) * number;
			if (curPage > rowCount)
				curPage = rowCount;
			if (curPage + number > rowCount)
				last = rowCount;
			else
				last = curPage + number;
			// 截取循环位置的集合
			subResult = result.subList(curPage, last);
		} else {
			subResult = result;
		}

		model.put("page", page);
		model.put("pageCount", pageCount);
		model.put("rowCount", rowCount);
		model.put("recordlist", subResult);

		return model;
	}	
}

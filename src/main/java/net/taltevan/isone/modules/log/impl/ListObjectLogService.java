/*
 * Stores object logs as separate flex-content records, plus one sorted list per object and log
 * type whose entries point at those records. addLog saves the record under a generated id, then
 * adds a list entry keyed from the creation second. getLogs reads the list range, fetches the
 * records by id in one call and parses them.
 */
package net.taltevan.isone.modules.log.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.log.IObjectLogService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ListObjectLogService implements IObjectLogService {

	IPigeonEngine pigeon;

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	/**
	 * For objId "m1" and logType "freeze" the name is "m1_freeze_ObjectListLog".
	 */
	public String buildListName(String objId, String logType) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(objId);
		sb.append("_");
		sb.append(logType);
		sb.append("_ObjectListLog");
		return sb.toString();
	}

	public ISortList getSortList(String listName) throws Exception {
		return pigeon.getListFactory().getList(listName, Boolean.TRUE);
	}

	public String buildLogId() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append("ObjectListLog_");
		sb.append(pigeon.getIdGenerator().getId("ObjectListLog"));
		return sb.toString();
	}

	@Override
	public void addLog(String objId, String logType, JSONObject jLog) throws Exception {
		String logListName = buildListName(objId, logType);
		long time = System.currentTimeMillis();
		String logId = buildLogId();
		// The caller's JSON object is changed: "id" and "pos", the creation time in milliseconds,
		// are added before it is stored.
		jLog.put("id", logId);
		jLog.put("pos", String.valueOf(time));
		SortListObject sortListObject = new SortListObject();
		// Milliseconds are cut to whole seconds for the key, so logs added within one second get
		// the same key; pos keeps the full time.
		sortListObject.setKey(getKeyRevertCreateTime(time));
		sortListObject.setObjid(logId);
		// The record is saved before the list entry is added, so if saving fails no list entry
		// points at a missing record.
		pigeon.getFlexObjectFactory().saveContent(logId, jLog.toString());
		getSortList(logListName).add(sortListObject);
	}

	private String getKeyRevertCreateTime(long createTime) throws Exception {
		long time = createTime / 1000 ;
		return CommonTools.getRevertComparableString(time, 11);
	}

	public List<JSONObject> getLogLists(String objId, String logType) throws Exception {
		String logListName = buildListName(objId, logType);
		ISortList sortList = getSortList(logListName);
		if (sortList == null) {
			return new Vector<JSONObject>();
		}
		List<SortListObject> sortListObjectList = sortList.getRange(0, -1);
		if (sortListObjectList == null || sortListObjectList.size() == 0) {
			return new Vector<JSONObject>();
		}
		// keepNull is false, so entries whose record is blank are dropped, and the result can be
		// shorter than the list.
		return getListData(sortListObjectList, Boolean.FALSE);
	}

	@Override
	public JSONArray getLogs(String objId, String logType) throws Exception {
		List<JSONObject> logList = getLogLists(objId, logType);
		return new JSONArray(logList);
	}

	public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull)
			throws Exception {
		if (sortList == null || sortList.size() == 0) {
			return new Vector<JSONObject>();
		}
		List<String> objIds = new Vector<String>();
		for (SortListObject sobj : sortList) {
			String objId = sobj.getObjid();
			objIds.add(objId);
		}
		return getListDataByIds(objIds, keepNull);
	}

	public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if (ids == null || ids.size() == 0) {
			return result;
		}
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for (String s : lists) {
			if (StringUtils.isBlank(s)) {
				// With keepNull, a null is added in place of each blank record, so positions line
				// up with the returned contents.
				if (keepNull) {
					result.add(null);
				}
				continue;
			}
			result.add(new JSONObject(s));
		}
		return result;
	}

}

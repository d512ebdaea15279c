/*
 * Keeps execution-time logs as flex-content records, each with an id starting
 * "TempExecuteTimeLog_", indexed by sorted lists named from merchant, optional user and log type.
 * getNewInitLog and addLog create and index a record. saveLog and setLog only append message
 * strings to its "logs" array in memory, while realSaveLog appends and writes the record back.
 * deleteLog and deleteLogs remove only records with that id prefix, clearing the content and then
 * the list entry.
 */
package net.taltevan.isone.modules.log.impl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.log.IExecuteTimeLogService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalExecuteTimeLogService implements IExecuteTimeLogService {

	IPigeonEngine pigeon;

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	public String getNewLogId() throws Exception {
		return "TempExecuteTimeLog_" + pigeon.getIdGenerator().getId("TempExecuteTimeLog");
	}


	/**
	 * A null userId leaves out the user part: merchant "m1" and type "t" give
	 * "m1_t_TempExecuteTimeLog", and with user "u1" the name is "m1_u1_t_TempExecuteTimeLog".
	 */
	public String getLogListName(String merchantId, String userId, String logType) throws Exception {
		if (userId == null) {
			return merchantId + "_" + logType + "_TempExecuteTimeLog";
		} else {
			return merchantId + "_" + userId + "_" + logType + "_TempExecuteTimeLog";
		}
	}

	@Override
	public JSONObject getNewInitLog(String merchantId, String userId, String logType) throws Exception {
		String id = getNewLogId();
		JSONObject jLog = new JSONObject();
		jLog.put("id", id);
		long curTime = System.currentTimeMillis();
		jLog.put("executeTime", String.valueOf(curTime));
		jLog.put("merchantId", merchantId);
		jLog.put("userId", userId);
		jLog.put("logType", logType);
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(CommonTools.getRevertComparableString(curTime / 1000, 11));
		// The entry goes into the merchant-level list, the one with no user part, whatever userId
		// is; its key comes from getRevertComparableString, while addLog uses getComparableString.
		getLogList(merchantId, logType).add(sobj);
		pigeon.getFlexObjectFactory().saveContent(id, jLog.toString());
		return jLog;
	}

	@Override
	public JSONObject getLog(String logId) throws Exception {
		if (StringUtils.isBlank(logId)) {
			return null;
		}
		String s = pigeon.getFlexObjectFactory().getContent(logId);
		if (StringUtils.isBlank(s)) {
			return null;
		}
		return new JSONObject(s);
	}

	public void setLog(JSONObject jLog, String log) throws Exception {
		if (jLog == null) {
			return;
		}
		JSONArray jLogs = jLog.optJSONArray("logs");
		if (jLogs == null) {
			jLogs = new JSONArray();
			jLog.put("logs", jLogs);
		}
		jLogs.put(log);
	}

	@Override
	public JSONObject saveLog(JSONObject jLog, String log) throws Exception {
		setLog(jLog, log);
		return jLog;
	}

	@Override
	public JSONObject realSaveLog(JSONObject jLog, String log) throws Exception {
		if (jLog == null) {
			return null;
		}
		// A blank id gets a new one, but no list entry is added for it, so the record is stored
		// without being listed.
		String id = jLog.optString("id");
		if (StringUtils.isBlank(id)) {
			id = getNewLogId();
			jLog.put("id", id);
		} else if (!id.startsWith("TempExecuteTimeLog_")) {
			// An id without the prefix is returned unchanged, with the message not appended and
			// nothing stored.
			return jLog;
		}
		setLog(jLog, log);
		pigeon.getFlexObjectFactory().saveContent(id, jLog.toString());
		return jLog;
	}

	@Override
	public void addLog(String merchantId, String userId, String logType, JSONObject jLog) throws Exception {
		String id = jLog.optString("id");
		if (StringUtils.isBlank(id)) {
			id = getNewLogId();
		}
		// An existing id is kept; executeTime, merchantId, userId and logType are always
		// overwritten.
		jLog.put("id", id);
		long curTime = System.currentTimeMillis();
		jLog.put("executeTime", String.valueOf(curTime));
		jLog.put("merchantId", merchantId);
		jLog.put("userId", userId);
		jLog.put("logType", logType);
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(CommonTools.getComparableString(curTime / 1000, 11));
		getLogList(merchantId, userId, logType).add(sobj);
		pigeon.getFlexObjectFactory().saveContent(id, jLog.toString());
	}

	@Override
	public ISortList getLogList(String merchantId, String logType) throws Exception {
		return getLogList(merchantId, null, logType);
	}

	@Override
	public ISortList getLogList(String merchantId, String userId, String logType) throws Exception {
		String listName = getLogListName(merchantId, userId, logType);
		return pigeon.getListFactory().getList(listName, true);
	}

	@Override
	public void deleteLog(String merchantId, String userId, String logType, SortListObject sobj) throws Exception {
		String loginId = sobj.getObjid();
		if (!loginId.startsWith("TempExecuteTimeLog_")) {
			return;
		}
		// Saving null content clears the record before the list entry is removed.
		pigeon.getFlexObjectFactory().saveContent(loginId, null);
		getLogList(merchantId, userId, logType).delete(sobj);
	}

	@Override
	public void deleteLogs(String merchantId, String userId, String logType, List<SortListObject> sortList) throws Exception {
		for (SortListObject sobj : sortList) {
			String loginId = sobj.getObjid();
			// Entries without the prefix are skipped, so the rest of the batch is still processed.
			if (!loginId.startsWith("TempExecuteTimeLog_")) {
				continue;
			}
			pigeon.getFlexObjectFactory().saveContent(loginId, null);
			getLogList(merchantId, userId, logType).delete(sobj);
		}
	}

	@Override
	public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull)
			throws Exception {
		List<JSONObject> result = new ArrayList<JSONObject>();
		// ids must not be null here, as size() is called on it directly; an empty list returns an
		// empty result without a storage call.
		if (ids.size() == 0) {
			return result;
		}
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for (String s : lists) {
			if (StringUtils.isBlank(s)) {
				if (keepNull) {
					result.add(null);
				}
				continue;
			}
			result.add(new JSONObject(s));
		}
		return result;
	}

	@Override
	public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull)
			throws Exception {
		if (sortList.size() == 0) {
			return new ArrayList<JSONObject>();
		}
		List<String> objIds = Util.getIds(sortList);
		return getListDataByIds(objIds, keepNull);
	}


}

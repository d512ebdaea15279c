/*
 * Writes system log records for a few modules and reads them back from the pigeon engine's content
 * store and sorted lists. log() derives a module list name from the action id and passes the four
 * accepted modules on to syslog(). syslog() looks up the action and its type as stored JSON and
 * builds the record. It then adds the record's id to the module's sorted list, saves the JSON
 * under that id and queues the id for search indexing. The read methods turn list entries or ids
 * back into JSON through getLog() or a batch content fetch.
 */
package net.taltevan.isone.modules.log.impl;

import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.lucene.task.LogIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.log.ILogService;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalLogService implements ILogService {

	/**
	 * Set through setPigeon; every store, list and id call goes through it, so it must be set
	 * before any other method runs.
	 */
	IPigeonEngine pigeon;

	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	public String log(HttpServletRequest request, String userId,
			String logAction, String logInfo) throws Exception {
		// Takes the text between the first and last underscore, so "LogAction_system_add" gives
		// "LogModule_system". With fewer than two underscores the end index falls before the start
		// index and substring throws StringIndexOutOfBoundsException.
		String logModule = "LogModule_"
				+ logAction.substring(logAction.indexOf("_") + 1,
						logAction.lastIndexOf("_"));
		if (logModule.equals("LogModule_system")
				|| logModule.equals("LogModule_products")
				|| logModule.equals("LogModule_businessRule")
				|| logModule.equals("LogModule_payments")) {
			return syslog(request, userId, logModule, logAction, logInfo);
		} else {
			// Actions of any other module are not logged, and callers get "-1" instead of an id.
			return "-1";
		}
	}

	String syslog(HttpServletRequest request, String userId, String logModule,
			String logAction, String logInfo) throws Exception {

		JSONObject jSyslog = new JSONObject();

		JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
		// Actions and their types are themselves JSON records in the content store, keyed by their
		// ids. A missing one stops the write and returns an error text instead of an id.
		JSONObject jLogAction = this.getLogAction(logAction);
		if (jLogAction == null) {
			return "error log action";
		}
		JSONObject jLogType = this.getLogType(jLogAction.optString("logType"));
		if (jLogType == null) {
			return "error log type";
		}

		String id = getNewLogId();
		jSyslog.put("id", id);
		jSyslog.put("logAction", logAction);
		jSyslog.put("logActionName", jLogAction.optString("logActionName"));
		jSyslog.put("logType", jLogType.optString("id"));
		jSyslog.put("logTypeName", jLogType.optString("logTypeName"));
		jSyslog.put("userId", userId);
		// Without a stored user, the record falls back to the root login and a default display
		// name.
		String loginId = "root";
		String U_name = "管理员";
		if (jUser != null) {
			loginId = jUser.optString("loginId");
			U_name = jUser.optString("realName");
		}
		jSyslog.put("loginId", loginId);
		jSyslog.put("U_name", U_name);
		String ip = "127.0.0.1";
		String merchantId = "";
		String columnId = "";
		// With no request, as in a call from outside a servlet, the IP stays the loopback address
		// and merchant and column stay empty.
		if (request != null) {
			String addr = OrderAddHelper.getRequestIP(request);
			if (StringUtils.isNotBlank(addr)) {
				ip = addr;
			}
			String mid = request.getParameter("merchantId");
			if (StringUtils.isNotBlank(mid)) {
				merchantId = mid;
			}
			String col = request.getParameter("columnId");
			if (StringUtils.isNotBlank(col)) {
				columnId = col;
			}
		}
		jSyslog.put("U_IP", ip);
		jSyslog.put("merchantId", merchantId);
		jSyslog.put("columnId", columnId);
		jSyslog.put("logInfo", logInfo);
		jSyslog.put("actionTime", String.valueOf(System.currentTimeMillis()));

		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		// The sort key is built from the current time in whole seconds, padded to 11 places by
		// CommonTools.
		sobj.setKey(CommonTools.getRevertComparableString((System
				.currentTimeMillis() / 1000L), 11));
		// The list entry and the saved JSON share the generated id, which lets getLogListData turn
		// list entries back into records.
		getList(logModule).add(sobj);
		pigeon.getFlexObjectFactory().saveContent(id, jSyslog.toString());
		addIndexingQue(id);
		return id;
	}

	private JSONObject getLogType(String logType) throws Exception {

		return getLog(logType);
	}

	private JSONObject getLogAction(String logAction) throws Exception {

		return getLog(logAction);
	}

	public JSONObject getLog(String logId) throws Exception {
		String s = pigeon.getFlexObjectFactory().getContent(logId);
		if (StringUtils.isBlank(s)) {
			return null;
		}
		return new JSONObject(s);
	}

	/**
	 * Adds the "LogModule_" prefix itself, so getLogList("system") reads the same list that syslog
	 * fills under "LogModule_system".
	 */
	public ISortList getLogList(String logModule) throws Exception {

		return getModuleList(logModule);
	}

	public List<JSONObject> getLogListData(List<String> objIds) throws Exception {
		return getListDataByIds(objIds, false);
	}

	private List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull)
			throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		// An empty id list returns at once without a store call. With keepNull false, blank
		// contents are dropped, so result positions need not line up with the ids.
		if (ids.size() == 0)
			return result;
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for (String s : lists) {
			if (StringUtils.isBlank(s)) {
				if (keepNull) {
					result.add(null);
				}
				continue;
			}
			JSONObject jobj = new JSONObject(s);
			result.add(jobj);
		}
		return result;
	}

	public List<JSONObject> getLogTypeList(String logModule) throws Exception {

		String listName = "LogType_" + logModule;
		ISortList slist = getList(listName.trim());
		List<SortListObject> lst = slist.getRange(0, (int) slist.getSize());
		Vector<JSONObject> result = new Vector<JSONObject>();
		for (SortListObject sobj : lst) {
			String colId = sobj.getObjid();
			JSONObject jcolumn = getLog(colId);
			// An entry whose content is gone is deleted from the list, but its null is still added
			// to the result, so callers must expect null elements.
			if (jcolumn == null) {
				slist.delete(sobj);
			}
			result.add(jcolumn);
		}
		return result;
	}

	public List<JSONObject> getLogActionList(String logActionId)
			throws Exception {

		// Unlike getLogTypeList, this method uses the list name as given, with no prefix.
		ISortList slist = getList(logActionId);
		List<SortListObject> lst = slist.getRange(0, (int) slist.getSize());
		System.out.println("日志类型(NormallLogService)：" + lst.size());
		Vector<JSONObject> result = new Vector<JSONObject>();
		for (SortListObject sobj : lst) {
			String colId = sobj.getObjid();
			JSONObject jcolumn = getLog(colId);
			if (jcolumn == null) {
				slist.delete(sobj);
			}
			result.add(jcolumn);
		}
		return result;
	}

	public ISortList getList(String listName) throws Exception {

		return pigeon.getListFactory().getList(listName, true);
	}

	private ISortList getModuleList(String module) throws Exception {

		String listName = "LogModule_" + module;
		return pigeon.getListFactory().getList(listName, true);
	}

	public String getNewLogId() throws Exception {
		return "log_" + pigeon.getIdGenerator().getId("log");
	}

	@Override
	public void addIndexingQue(String objId) throws Exception {
		LogIndexingTask.addTaskQueue(objId);
	}
}

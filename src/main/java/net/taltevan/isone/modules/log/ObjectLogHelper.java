/*
 * Routes object-log reads and writes to a storage service chosen by save type, and reads log-type
 * definitions from flex content. The definitions for a module are stored as one JSON object under
 * "ObjLogType_<module>", keyed by type. getObjectLogSaveType picks a save type from one
 * definition. addLog and getLogs then look up the service for that save type in a lazily built map
 * holding the two services taken from IsoneModulesEngine.
 */
package net.taltevan.isone.modules.log;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 增加了对服务接口(IObjectLogService)的代理.
 */
public class ObjectLogHelper {

	public final static String SAVETYPE_DEFAULT = "objectLog";
	public final static String SAVETYPE_OBJECTLOGLIST = "objectLogList";

	/**
	 * Filled completely in a local map before this volatile field is assigned, so a reader never
	 * sees a half-filled map; two threads that race may each build one, with the same two entries.
	 */
	private static volatile Map objectLogServices = null;

	private static void init(Map services) {
		services.put(SAVETYPE_DEFAULT, IsoneModulesEngine.objectLogService);
		services.put(SAVETYPE_OBJECTLOGLIST, IsoneModulesEngine.objectLogListService);
	}

	public static IObjectLogService getObjectLogService(String saveType) throws Exception {
		if (objectLogServices == null) {
			Map services = new ConcurrentHashMapExt();
			init(services);
			objectLogServices = services;
		}
		return (IObjectLogService) objectLogServices.get(saveType);
	}

	private static String getListName(String moduleType) {
		return "ObjLogType_" + moduleType;
	}

	/**
	 * 获取logTypes下的LogType列表,并返回收集的List,数据中包含了logTypes和logType两个额外属性
	 *
	 * @param typesId 类型集合，在isone中，类型就是指模块名，即在本项目中，类型集合就是模块名
	 */
	public static List<JSONObject> getLogTypesList(String typesId) throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		String listName = getListName(typesId);
		JSONObject jLogTypes = getLogTypes(typesId);
		// A module with no stored definitions gives an empty list, not null.
		if (jLogTypes == null) {
			return result;
		}
		@SuppressWarnings("unchecked")
		Iterator<String> keys = jLogTypes.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONObject obj = jLogTypes.optJSONObject(key);
			obj.put("logTypes", typesId);
			obj.put("logType", key);
			// With typesId "merchant" and key "freeze" the id is "ObjLogType_merchant_freeze", the
			// same as ObjectLogGlobal.MERCHANT_FREEZW; each definition object is changed in place,
			// but it comes from a freshly parsed JSONObject.
			obj.put("id", listName + "_" + key);
			result.add(obj);
		}
		return result;
	}

	/**
	 * 获取所有的日志定义集合
	 */
	public static JSONObject getLogTypes(String typesId) throws Exception {
		String listName = getListName(typesId);
		String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(listName);
		if (StringUtils.isNotBlank(s)) {
			return new JSONObject(s);
		}
		return null;
	}

	/**
	 * 获取日志模块定义中的指定模块对象实例
	 */
	public static JSONObject getLogType(String typesId, String typeId) throws Exception {
		JSONObject jLogTypes = getLogTypes(typesId);
		if (jLogTypes == null) {
			return null;
		}
		return jLogTypes.optJSONObject(typeId);
	}


	/**
	 * 从指定日志模块定义的实例中获取日志保存类型
	 */
	public static String getObjectLogSaveType(JSONObject jLogType) throws Exception {
		// A definition with no saveType, or a blank one, uses the default service key "objectLog".
		String objectLogSaveType = jLogType.optString("saveType");
		if (StringUtils.isBlank(objectLogSaveType)) {
			return SAVETYPE_DEFAULT;
		}
		return objectLogSaveType;
	}

	public static void addLog(String saveType, String objId, String logType, JSONObject jLog) throws Exception {
		IObjectLogService objectLogService = getObjectLogService(saveType);
		objectLogService.addLog(objId, logType, jLog);
	}

	public static JSONArray getLogs(String saveType, String objId, String logType) throws Exception {
		IObjectLogService objectLogService = getObjectLogService(saveType);
		return objectLogService.getLogs(objId, logType);
	}
}

/*
 * Keeps per-object log histories as JSON arrays in the pigeon content store, each under a key
 * built from the object id and log type. It also reads the tab definitions for a log type from a
 * JSON object stored under a prefixed name. addLog and getLogs find the same array only through
 * getLogName, so both must be given the same object id and type.
 */
package net.taltevan.isone.modules.log.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.log.IObjectLogService;
import net.taltevan.pigeon.adapter.IPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalObjectLogService implements IObjectLogService {

	IPigeonEngine pigeon;

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	public String getListName(String logType) {
		return "ObjLogType_" + logType;
	}

	public String getLogName(String objId, String logType) {
		// For object "p1" and type "price", the key is "p1@price".
		return objId + "@" + logType;
	}

	public List<JSONObject> getLogTabs(String logType) throws Exception {

		List<JSONObject> result = new Vector<JSONObject>();
		String listName = getListName(logType);
		String s = pigeon.getFlexObjectFactory().getContent(listName);
		JSONObject jLogTypes;
		if (StringUtils.isNotBlank(s)) {
			jLogTypes = new JSONObject(s);
		} else {
			jLogTypes = new JSONObject();
		}
		// Each value must be a JSON object, and it gets an id made of the list name, an underscore
		// and its key.
		Iterator<String> keys = jLogTypes.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONObject obj = jLogTypes.optJSONObject(key);
			obj.put("id", listName + "_" + key);
			result.add(obj);
		}
		return result;
	}

	public void addLog(String objId, String logType, JSONObject json)
			throws Exception {

		String logName = getLogName(objId, logType);
		String s = pigeon.getFlexObjectFactory().getContent(logName);
		JSONArray array;
		if (StringUtils.isBlank(s)) {
			array = new JSONArray();
		} else {
			array = new JSONArray(s);
		}

		// Rebuilds the array with the new entry first, so stored [A, B] becomes [json, A, B] and
		// getLogs returns the newest entry first.
		JSONArray newArray = new JSONArray();
		newArray.put(json);

		for (int i = 0; i < array.length(); i++) {
			JSONObject jObjLog = array.optJSONObject(i);
			newArray.put(jObjLog);
		}

		pigeon.getFlexObjectFactory().saveContent(logName, newArray.toString());
	}

	public JSONArray getLogs(String objId, String logType) throws Exception {

		String logName = getLogName(objId, logType);
		String s = pigeon.getFlexObjectFactory().getContent(logName);
		if (StringUtils.isBlank(s)) {
			return new JSONArray();
		}
		return new JSONArray(s);
	}
}

/*
 * Changes JSON key case for a round trip: generateTranslateTableJSON records each original key
 * under its lowercased path, translateToLowerCaseJSON copies an object with every key lowercased,
 * and translateToUpperCaseJSON maps lowercase keys back to their original spelling through that
 * table. Paths join nested keys with "$", and array elements share their parent's path, so the
 * table must be built from an object shaped like the one later restored. Both copies recurse
 * through nested objects and arrays. In objects only strings, numbers, booleans, objects and
 * arrays are carried over and fields holding any other value, such as JSONObject.NULL, are
 * dropped, while array elements of any type are kept.
 */
package net.taltevan.thirdinterface.crc;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ESBTranslateTableUtil {

	/**
	 * 根据原始JSON生成一个翻译表，Key=原始JSON的Key全部为小写，Value为原始JSON的Key
	 * 
	 * @param jOriObject
	 * @return
	 * @throws Exception
	 */
	public static JSONObject generateTranslateTableJSON(JSONObject jOriObject) throws Exception {
		JSONObject jTranslateTable = new JSONObject();
		// An empty root path means top-level keys are stored as just their lowercase form.
		generateTranslateTable(jOriObject, jTranslateTable, "");
		return jTranslateTable;
	}

	/**
	 * 将原始JSON的Key转换为小写JSON
	 * 
	 * @param jOriObject
	 * @return
	 * @throws Exception
	 */
	public static JSONObject translateToLowerCaseJSON(JSONObject jOriObject) throws Exception {
		JSONObject jToObject = new JSONObject();
		translateToLowerCase(jOriObject, jToObject);
		return jToObject;
	}

	/**
	 * 将原始JSON的Key转翻译为调用第三方接口所使用的Key
	 * 
	 * @param jOriObject
	 * @param jTranslateTable
	 * @return
	 * @throws Exception
	 */
	public static JSONObject translateToUpperCaseJSON(JSONObject jOriObject, JSONObject jTranslateTable)
			throws Exception {
		JSONObject jToObject = new JSONObject();
		translateToUpperCase(jOriObject, jToObject, jTranslateTable, "");
		return jToObject;
	}

	/**
	 * 将原始JSON的Key全部转换为小写
	 * 
	 * @param jOriObject
	 * @param jToObject
	 * @throws Exception
	 */
	public static void translateToLowerCase(JSONObject jOriObject, JSONObject jToObject) throws Exception {
		Map orderMap = jOriObject.getObjectMap();
		Iterator it = orderMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = (String) entry.getKey();
			Object value = entry.getValue();
			if (value instanceof JSONObject) {
				JSONObject jValue = (JSONObject) value;
				JSONObject jNewValue = new JSONObject();
				translateToLowerCase(jValue, jNewValue);
				// Keys that differ only in case, e.g. "Id" and "ID", both become "id" and
				// whichever comes later in iteration overwrites the other.
				jToObject.put(key.toLowerCase(), jNewValue);
			} else if (value instanceof JSONArray) {
				JSONArray jValues = (JSONArray) value;
				JSONArray jNewValues = new JSONArray();
				for (int i = 0; i < jValues.length(); i++) {
					Object jValue = jValues.opt(i);
					// Each element goes through the helper, which recurses into objects and arrays
					// and returns anything else unchanged.
					Object jNewValue = translateJSONArrayObjectForToLowerCase(jValue);
					jNewValues.put(jNewValue);
				}
				jToObject.put(key.toLowerCase(), jNewValues);
			} else if (value instanceof String) {
				String sValue = (String) value;
				jToObject.put(key.toLowerCase(), sValue);
			} else if (value instanceof Integer) {
				Integer iValue = (Integer) value;
				jToObject.put(key.toLowerCase(), iValue);
			} else if (value instanceof Boolean) {
				Boolean bValue = (Boolean) value;
				jToObject.put(key.toLowerCase(), bValue);
			} else if (value instanceof Number) {
				jToObject.put(key.toLowerCase(), value);
			}
		}
	}

	/**
	 * 翻译JSONArray中的Object
	 * 
	 * @param value
	 * @return
	 * @throws Exception
	 */
	private static Object translateJSONArrayObjectForToLowerCase(Object value) throws Exception {
		// Unlike the object walk, scalars and nulls inside arrays are returned as they are and
		// never dropped.
		if (value instanceof JSONObject) {
			JSONObject jValue = (JSONObject) value;
			JSONObject jNewValue = new JSONObject();
			translateToLowerCase(jValue, jNewValue);
			return jNewValue;
		} else if (value instanceof JSONArray) {
			JSONArray jValues = (JSONArray) value;
			JSONArray jNewValues = new JSONArray();
			for (int i = 0; i < jValues.length(); i++) {
				Object jValue = jValues.opt(i);
				Object jNewValue = translateJSONArrayObjectForToLowerCase(jValue);
				jNewValues.put(jNewValue);
			}
			return jNewValues;
		}
		return value;
	}

	/**
	 * 生成一份翻译表，字段全部转小写，Value为原始字段
	 * 
	 * @param jOriObject
	 * @param jTranslateTable
	 * @param rootKey
	 * @throws Exception
	 */
	public static void generateTranslateTable(JSONObject jOriObject, JSONObject jTranslateTable, String rootKey)
			throws Exception {
		Map orderMap = jOriObject.getObjectMap();
		Iterator it = orderMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = (String) entry.getKey();
			Object value = entry.getValue();
			String newKey = key;
			// rootKey is blank only at the top, so nested keys carry the full path, e.g. "Name"
			// inside "Order" is stored as "order$name" mapped to "Name".
			if (StringUtils.isNotBlank(rootKey)) {
				newKey = rootKey + "$" + key;
			}
			// Each path is stored before recursing, so keys holding objects or arrays get entries
			// too, which translateToUpperCase needs when it renames them; the value is only the
			// last key segment, not the whole path.
			jTranslateTable.put(newKey.toLowerCase(), key);
			if (value instanceof JSONObject) {
				JSONObject jValue = (JSONObject) value;
				generateTranslateTable(jValue, jTranslateTable, newKey);
			} else if (value instanceof JSONArray) {
				JSONArray jValues = (JSONArray) value;
				// No index is added for array elements: every object in "Items" records its keys
				// under "items$...", so elements with different keys merge into one set of
				// entries.
				for (int i = 0; i < jValues.length(); i++) {
					Object jValue = jValues.opt(i);
					translateJSONArrayObjectForTranslateTable(jValue, jTranslateTable, newKey);
				}
			}
		}

	}

	/**
	 * 翻译JSONArray中的Object
	 * 
	 * @param value
	 * @param jTranslateTable
	 * @param rootKey
	 * @throws Exception
	 */
	private static void translateJSONArrayObjectForTranslateTable(Object value, JSONObject jTranslateTable,
			String rootKey) throws Exception {
		// Scalars inside arrays add nothing to the table; nested arrays keep the same path.
		if (value instanceof JSONObject) {
			JSONObject jValue = (JSONObject) value;
			generateTranslateTable(jValue, jTranslateTable, rootKey);
		} else if (value instanceof JSONArray) {
			JSONArray jValues = (JSONArray) value;
			for (int i = 0; i < jValues.length(); i++) {
				Object jValue = jValues.opt(i);
				translateJSONArrayObjectForTranslateTable(jValue, jTranslateTable, rootKey);
			}
		}
	}

	/**
	 * 根据翻译表翻译JSON，翻译后字段满足调用第三方接口的要求
	 * 
	 * @param jOriObject
	 * @param jToObject
	 * @param jTranslateTable
	 * @param rootKey
	 * @throws Exception
	 */
	public static void translateToUpperCase(JSONObject jOriObject, JSONObject jToObject, JSONObject jTranslateTable,
			String rootKey) throws Exception {

		Map orderMap = jOriObject.getObjectMap();
		Iterator it = orderMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = (String) entry.getKey();
			Object value = entry.getValue();
			// Paths are built from the input keys as they are, and table lookups are
			// case-sensitive, so jOriObject's keys must already be lowercase, as produced by
			// translateToLowerCase, to match the stored paths.
			String findKey = key;
			if (StringUtils.isNotBlank(rootKey)) {
				findKey = rootKey + "$" + key;
			}
			if (value instanceof JSONObject) {
				JSONObject jValue = (JSONObject) value;
				JSONObject jNewValue = new JSONObject();
				// The child is translated before the parent key is looked up, so a missing nested
				// path throws before the parent is added.
				translateToUpperCase(jValue, jNewValue, jTranslateTable, findKey);
				String newKey = findMatchKeyForToUpperCase(jTranslateTable, findKey);
				jToObject.put(newKey, jNewValue);
			} else if (value instanceof JSONArray) {
				JSONArray jValues = (JSONArray) value;
				JSONArray jNewValues = new JSONArray();
				for (int i = 0; i < jValues.length(); i++) {
					Object jValue = jValues.opt(i);
					Object jNewValue = translateJSONArrayObjectForToUpperCase(jValue, jTranslateTable, findKey);
					jNewValues.put(jNewValue);
				}
				String newKey = findMatchKeyForToUpperCase(jTranslateTable, findKey);
				jToObject.put(newKey, jNewValues);
			} else if (value instanceof String) {
				String sValue = (String) value;
				String newKey = findMatchKeyForToUpperCase(jTranslateTable, findKey);
				jToObject.put(newKey, sValue);
			} else if (value instanceof Integer) {
				Integer iValue = (Integer) value;
				String newKey = findMatchKeyForToUpperCase(jTranslateTable, findKey);
				// Unboxing picks JSONObject.put's primitive overloads; the value stored is the
				// same.
				jToObject.put(newKey, (int) iValue);
			} else if (value instanceof Boolean) {
				Boolean bValue = (Boolean) value;
				String newKey = findMatchKeyForToUpperCase(jTranslateTable, findKey);
				jToObject.put(newKey, (boolean) bValue);
			} else if (value instanceof Number) {
				String newKey = findMatchKeyForToUpperCase(jTranslateTable, findKey);
				jToObject.put(newKey, value);
			}
		}
	}

	/**
	 * 翻译JSONArray中的Object
	 * 
	 * @param value
	 * @param jTranslateTable
	 * @param rootKey
	 * @return
	 * @throws Exception
	 */
	private static Object translateJSONArrayObjectForToUpperCase(Object value, JSONObject jTranslateTable,
			String rootKey) throws Exception {
		if (value instanceof JSONObject) {
			JSONObject jValue = (JSONObject) value;
			JSONObject jNewValue = new JSONObject();
			translateToUpperCase(jValue, jNewValue, jTranslateTable, rootKey);
			return jNewValue;
		} else if (value instanceof JSONArray) {
			JSONArray jValues = (JSONArray) value;
			JSONArray jNewValues = new JSONArray();
			for (int i = 0; i < jValues.length(); i++) {
				Object jValue = jValues.opt(i);
				Object jNewValue = translateJSONArrayObjectForToUpperCase(jValue, jTranslateTable, rootKey);
				jNewValues.put(jNewValue);
			}
			return jNewValues;
		}
		return value;
	}

	/**
	 * 通过翻译表查找正确的字段
	 * 
	 * @param jTranslateTable
	 * @param findKey
	 * @return
	 * @throws Exception
	 */
	private static String findMatchKeyForToUpperCase(JSONObject jTranslateTable, String findKey) throws Exception {
		// optString yields empty for an absent path, so any unknown path raises an exception
		// naming it; the whole translation stops and jToObject is left partly filled.
		String newKey = jTranslateTable.optString(findKey);
		if (StringUtils.isBlank(newKey)) {
			throw new Exception("字段【" + findKey + "】在翻译表中未找到");
		}
		return newKey;
	}

}

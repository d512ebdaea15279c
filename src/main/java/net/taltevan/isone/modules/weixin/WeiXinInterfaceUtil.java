/*
 * Reads and edits the parameter map of an interface record, which is held under its "values" key
 * as innerName mapped to a parameter object. addParameter and removeParameter change that map in
 * place. getInterfaceParameters lists the parameter objects. getInterfaceParamesValue flattens
 * them into innerName mapped to each parameter's own "values" string, which is what WeiXinFactory
 * passes to initInterfaceParams.
 */
package net.taltevan.isone.modules.weixin;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 对微信Interface相关数据的处理
 */
public class WeiXinInterfaceUtil {

	public static JSONObject getParameters(JSONObject jSmsInterface) throws Exception {
		if (jSmsInterface == null) {
			return null;
		}
		JSONObject values = jSmsInterface.optJSONObject("values");
		return values;
	}

	public static void addParameter(JSONObject jSmsInterface, JSONObject jParameter) throws Exception {
		if (jSmsInterface == null) {
			return;
		}
		JSONObject values = getParameters(jSmsInterface);
		if (values == null) {
			// The empty map is attached before the innerName check, so a skipped parameter can
			// still leave an empty "values" object behind.
			values = new JSONObject();
			jSmsInterface.put("values", values);
		}
		String innerName = jParameter.optString("innerName");
		if (StringUtils.isBlank(innerName)) {
			return;
		}
		// A second parameter with the same innerName replaces the first.
		values.put(innerName, jParameter);
	}

	public static boolean removeParameter(JSONObject jSmsInterface, String innerName) throws Exception {
		if (jSmsInterface == null) {
			return false;
		}
		JSONObject values = getParameters(jSmsInterface);
		if (values == null) {
			return false;
		}
		JSONObject jParameter = values.optJSONObject(innerName);
		if (jParameter == null) {
			return false;
		}
		values.remove(innerName);
		return true;
	}

	public static List<JSONObject> getInterfaceParameters(JSONObject jSmsInterface) throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if (jSmsInterface == null) {
			return result;
		}
		JSONObject values = getParameters(jSmsInterface);
		if (values == null) {
			return result;
		}

		Map ms = values.getObjectMap();
		Iterator it = ms.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			JSONObject value = (JSONObject) entry.getValue();

			if (value == null) {
				continue;
			}
			result.add(value);
		}

		return result;
	}

	public static JSONObject getInterfaceParamesValue(JSONObject jSmsInterface) throws Exception {
		List<JSONObject> jparams = getInterfaceParameters(jSmsInterface);
		JSONObject jobj = new JSONObject();
		for(JSONObject jparam: jparams){
			String key = jparam.optString("innerName");
			// Example: {"values":{"k":{"innerName":"k","values":"v"}}} becomes {"k":"v"}; a
			// parameter without a values field maps to an empty string.
			String values = jparam.optString("values");
			jobj.put(key, values);
		}
		return jobj;
	}
}

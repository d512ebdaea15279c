/*
 * Manages the parameter definitions of an SMS interface record, held in its "values" object keyed
 * by each parameter's innerName. It also flattens them into the name-to-value object that the
 * interface factory passes to initInterfaceParams.
 */
package net.taltevan.isone.modules.sms;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 短信接口工具类
 */
public class SmsInterfaceUtil {
	
	/**
	 * 得到参数集合
	 * @param jSmsInterface
	 * @return
	 */
	public static JSONObject getParameters(JSONObject jSmsInterface) throws Exception {
		if (jSmsInterface == null){
			return null;
		}
		JSONObject values = jSmsInterface.optJSONObject("values");
		return values;
	}

	/**
	 * 添加参数内容
	 * @param jSmsInterface
	 * @param jParameter
	 * @throws Exception
	 */
	public static void addParameter(JSONObject jSmsInterface,JSONObject jParameter) throws Exception{
		if (jSmsInterface == null){
			return;
		}
		// The values object is attached before innerName is checked, so a blank name still leaves
		// an empty values object on the record; a repeated innerName replaces the earlier
		// parameter.
		JSONObject values = getParameters(jSmsInterface);
		if (values == null){
			values = new JSONObject();
			jSmsInterface.put("values", values);
		}
		String innerName = jParameter.optString("innerName");
		if (StringUtils.isBlank(innerName)){
			return;
		}
		values.put(innerName, jParameter);
	}
	
	/**
	 * 移除参数内容
	 * @param jSmsInterface
	 * @param innerName
	 * @throws Exception
	 */
	public static boolean removeParameter(JSONObject jSmsInterface,String innerName) throws Exception{
		if (jSmsInterface == null){
			return false;
		}
		JSONObject values = getParameters(jSmsInterface);
		if (values == null){
			return false;
		}
		// Returns true only when an object was stored under innerName and has now been removed.
		JSONObject jParameter = values.optJSONObject(innerName);
		if (jParameter == null){
			return false;
		}
		values.remove(innerName);
		return true;
	}
	
	/**
	 * 取得所有配置参数
	 * @param jSmsInterface
	 * @return
	 */
	public static List<JSONObject> getSmsInterfaceParameters(JSONObject jSmsInterface) throws Exception{
		List<JSONObject> result = new Vector<JSONObject>();
		if (jSmsInterface == null){
			return result;
		}
		JSONObject values = getParameters(jSmsInterface);
		if (values == null){
			return result;
		}
		// Null entries are skipped; the result order follows the map's iteration.
		Map ms = values.getObjectMap();
		for (Iterator index = ms.entrySet().iterator(); index.hasNext();) {
			Map.Entry entry = (Map.Entry) index.next();
			JSONObject value = (JSONObject) entry.getValue();
			if (value == null) continue;
			result.add(value);
		}
		return result;
	}
	
	/**
	 * 取得配置保存的参数列表
	 * @param jSmsInterface
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getInterfaceParamesValue(JSONObject jSmsInterface) throws Exception{
		// Each parameter contributes its innerName mapped to its values string, e.g.
		// {innerName:"account", values:"x"} becomes "account":"x".
		List<JSONObject> jparams=getSmsInterfaceParameters(jSmsInterface);
		JSONObject jobj=new JSONObject();
		for(JSONObject jparam:jparams){
			String key=jparam.optString("innerName");
			String values=jparam.optString("values");
			jobj.put(key, values);
		}
		return jobj;
	}
}

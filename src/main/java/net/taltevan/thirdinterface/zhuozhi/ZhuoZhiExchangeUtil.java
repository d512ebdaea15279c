/*
 * Loads the docking parameters stored under the key zhuoZhiParameter_50000 and parses them as a
 * JSON object, returning null when nothing is stored; malformed text makes the JSONObject
 * constructor throw.
 */
package net.taltevan.thirdinterface.zhuozhi;

import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ZhuoZhiExchangeUtil {

	static public JSONObject getExchangeParam() throws Exception{
		String paramStr = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("zhuoZhiParameter_50000");
		
		if(StringUtils.isBlank(paramStr)){
			return null;
		}
		
		return new JSONObject(paramStr);
	}
}

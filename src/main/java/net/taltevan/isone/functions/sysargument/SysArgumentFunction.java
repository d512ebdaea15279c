/*
 * Gives static access to system argument settings stored per merchant and column. It can read one
 * keyed entry, read the whole settings object, or change one entry's value. A write reads the full
 * settings object, edits its values map and stores the whole object back through
 * sysArgumentService.
 */
package net.taltevan.isone.functions.sysargument;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class SysArgumentFunction {
	
	/**
	 * 根据key值获取系统参数值
	 * @param merchantId
	 * @param columnId
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getSysArgument(String merchantId,String columnId,String key) throws Exception{
		return SysArgumentUtil.getSysArgument(merchantId, columnId,key);
	}

    /**
     * 根据分销商id获取整个系统参数信息对象
     * @param merchantId
     * @param columnId
     * @return
     * @throws Exception
     */
    public static JSONObject getAllSysArgument(String merchantId,String columnId) throws Exception{
        // A blank merchant id falls back to the head merchant's settings.
        if(StringUtils.isBlank(merchantId)){
            merchantId = "head_merchant";
        }

        return IsoneModulesEngine.sysArgumentService.getSysArgument(merchantId,columnId,false);
    }

   public static boolean modifyArgumentValue(String merchantId,String columnId,String key,String value) throws Exception{
	   
	    // A blank key or value is refused without touching storage.
	    if(StringUtils.isBlank(key)||StringUtils.isBlank(value)){
	    	return false;
	    }

	    JSONObject jSysArgument = IsoneModulesEngine.sysArgumentService.getSysArgument(merchantId, columnId);

	    JSONObject jSysArgumentValues = SysArgumentUtil.getValues(jSysArgument);

	    JSONObject jKeyValue = jSysArgumentValues.optJSONObject(key);
	    // A key not yet present is created as a full entry, with a name and description built from
	    // the key, type "0" and isSys true, so it carries the same fields as existing entries.
	    if(jKeyValue == null){
	        JSONObject jValue = new JSONObject();
	        jValue.put("key", key);
	        jValue.put("name", "设置"+key);
	        jValue.put("type", "0");
	        jValue.put("value", value);
	        jValue.put("description", "设置系统参数"+key+"的值");
	        jValue.put("isSys", true);
	        jSysArgumentValues.put(key, jValue);
	    }else{
	        jKeyValue.put("value", value);
	    }

	    // Writes the whole settings object, with the added or changed entry, back for this
	    // merchant and column.
	    IsoneModulesEngine.sysArgumentService.updateSysArgument(jSysArgument, merchantId, columnId);
	    return true;
   }
   
   /**
    * Shorthand that edits the head merchant's col_sysargument settings.
    */
   public static boolean modifyArgumentValue(String key,String value) throws Exception{
	   return modifyArgumentValue("head_merchant","col_sysargument", key,value);
   }
	
}

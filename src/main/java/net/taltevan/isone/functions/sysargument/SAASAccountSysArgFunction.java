/*
 * Reads the SAAS API key, partner id and service URL from the head merchant's col_sysargument
 * settings. Each getter uses the same steps: fetch the setting through
 * SysArgumentFunction.getSysArgument, read its "value" field and trim it. If no setting object is
 * found, the getter returns its built-in default.
 */
package net.taltevan.isone.functions.sysargument;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 *
 * SAAS 帐户 相关参数使用的 function
 *
 */
public class SAASAccountSysArgFunction {

    private final static String DEFAULT_KEY = "";
    private final static String DEFAULT_PARTNER_ID = "";
    /**
     * Used whenever the SAASApiUrl setting or its value field is missing.
     */
    private final static String DEFAULT_API_URL = "http://saasadmin.example/SaasAdmin/api/";


    /**
     * 获取API 服务器使用的 key(提供给外部使用)
     * @return
     * @throws Exception
     */
    public static String getAPIServerKey()throws Exception{
        String key = DEFAULT_KEY;
        JSONObject jSys = SysArgumentFunction.getSysArgument("head_merchant","col_sysargument","SAASApiKey");
        if(null != jSys){
            // optString without a default turns an absent or null value into an empty string, so a
            // setting object that lacks "value" yields an empty key.
            key = jSys.optString("value");
            if(null == key){
                key = DEFAULT_KEY;
            }else{
                key = StringUtils.trim(key);
            }
        }
        return key;
    }

    /**
     * 获取API 服务器使用的 合作者id(提供给外部使用)
     * @return
     * @throws Exception
     */
    public static String getAPIServerPartnerId()throws Exception{
        String key = DEFAULT_PARTNER_ID;
        JSONObject jSys = SysArgumentFunction.getSysArgument("head_merchant","col_sysargument","SAASApiPartnerId");
        if(null != jSys){
            key = jSys.optString("value");
            if(null == key){
                key = DEFAULT_PARTNER_ID;
            }else{
                key = StringUtils.trim(key);
            }
        }
        return key;
    }

    /**
     * 获取API 服务URL(提供给外部使用)
     * @return
     * @throws Exception
     */
    public static String getAPIServerURL()throws Exception{
        String key = DEFAULT_API_URL;
        JSONObject jSys = SysArgumentFunction.getSysArgument("head_merchant","col_sysargument","SAASApiUrl");
        if(null != jSys){
            // Passing null as the default lets a setting with no value fall through to
            // DEFAULT_API_URL below.
            key = jSys.optString("value", null);
            if(null == key){
                key = DEFAULT_API_URL;
            }else{
                key = StringUtils.trim(key);
            }
        }
        return key;
    }

}

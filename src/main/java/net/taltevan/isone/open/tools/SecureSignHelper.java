/*
 * Builds request signatures and canonical parameter strings for the open API. The two md5Sign
 * overloads place alphabetically ordered name/value pairs between two copies of the app secret and
 * return the uppercase MD5 hex digest; the second overload leaves out access_token.
 * getSortedParamJson and the sortMessage overloads turn parameters into text with keys in sorted
 * order, so the result does not depend on insertion order.
 */
package net.taltevan.isone.open.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class SecureSignHelper {
    /**
     * @Param access_token 获取的访问令牌
     * @Param app_key      应用编号
     * @Param app_secret   应用密钥
     * @Param format       访问接口返回数据的格式(json)
     * @Param method       调用方式find,get等
     * @Param param_json   调用接口的参数(json格式)
     * @Param timestamp    访问接口的时间戳
     * @Param v            当前系统api版本号
     * @return String
     **/
    public static String md5Sign(String access_token, String app_key, String app_secret, String format, String method,
                                 String param_json, String timestamp, String v) throws Exception {
        // Names and values are joined with no separators, and a null required value is appended as
        // the text "null"; format and v are left out entirely when blank.
        StringBuilder tempSign = new StringBuilder();
        tempSign.append(app_secret);
        tempSign.append("access_token").append(access_token);

        tempSign.append("app_key").append(app_key);

        if (StringUtils.isNotBlank(format)) {
            tempSign.append("format").append(format);
        }
        tempSign.append("method").append(method);

        tempSign.append("param_json").append(param_json);

        tempSign.append("timestamp").append(timestamp);
        if (StringUtils.isNotBlank(v)) {
            tempSign.append("v").append(v);
        }
        tempSign.append(app_secret);

        // Uppercasing turns the hex letters into A–F, so a comparison against a lowercase digest
        // must ignore case.
        return DigestUtils.md5Hex(tempSign.toString()).toUpperCase();

    }

    /**
     * @Param app_key      应用编号
     * @Param app_secret   应用密钥
     * @Param format       访问接口返回数据的格式(json)
     * @Param method       调用方式find,get等
     * @Param param_json   调用接口的参数(json格式)
     * @Param timestamp    访问接口的时间戳
     * @Param v            当前系统api版本号
     * @return String
     **/
    public static String md5Sign(String app_key, String app_secret, String format, String method,
                                 String param_json, String timestamp, String v) throws Exception {
        // Example: secret "s", app_key "k", method "m", param_json "{}", timestamp "t", with blank
        // format and v, gives "sapp_keykmethodmparam_json{}timestampts" before hashing.
        StringBuilder tempSign = new StringBuilder();
        tempSign.append(app_secret);

        tempSign.append("app_key").append(app_key);

        if (StringUtils.isNotBlank(format)) {
            tempSign.append("format").append(format);
        }
        tempSign.append("method").append(method);

        tempSign.append("param_json").append(param_json);

        tempSign.append("timestamp").append(timestamp);

        if (StringUtils.isNotBlank(v)) {
            tempSign.append("v").append(v);
        }

        tempSign.append(app_secret);

        return DigestUtils.md5Hex(tempSign.toString()).toUpperCase();

    }


    /**
     * 按key排序拼接参数，形如 {'a':'1','b':'2'}
     *
     * @Param jParamInfo
     * @return String
     **/
    public static String getSortedParamJson(JSONObject jParamInfo) throws Exception {
        StringBuilder result = new StringBuilder();
        result.append("{");

        // sortedKeys yields keys in sorted order, and values are wrapped in single quotes without
        // escaping. Example: {"b":2,"a":"x"} becomes {'a':'x','b':'2'}, and an empty object gives
        // {}.
        Iterator it = jParamInfo.sortedKeys();
        while (it.hasNext()) {
            String key = (String) it.next();
            // A length above 1 means at least one pair already follows the opening brace, so the
            // first pair gets no leading comma.
            if (result.length() > 1) {
                result.append(",");
            }
            result.append("'").append(key).append("'").append(":").append("'").append(jParamInfo.optString(key)).append("'");
        }
        result.append("}");

        return result.toString();
    }

    /**
     * 对要发送信息进行排序
     *
     * @return String
     **/
    public static String sortMessage(Map params, String privateKey) {
        List keys = new ArrayList(params.keySet());
        // Uses natural ordering; keys that are not mutually comparable Strings throw here or at
        // the cast below.
        Collections.sort(keys);
        String prestr = "";

        for (int i = 0; i < keys.size(); ++i) {
            String key = (String) keys.get(i);
            // Concatenating with "" turns a null value into the text "null".
            String value = params.get(key) + "";
            if (i == keys.size() - 1) {
                prestr = prestr + key + "=" + value;
            } else {
                prestr = prestr + key + "=" + value + "&";
            }
        }
        // The key is appended with no separator. Example: {b=2, a=1} with key "K" gives
        // "a=1&b=2K", and an empty map gives just the key.
        return prestr + privateKey;
    }

    /**
     * 对要发送信息进行排序
     *
     * @return String
     **/
    public static String sortMessage(JSONObject params, String privateKey) {
        return SecureSignHelper.sortMessage(params.getObjectMap(), privateKey);
    }

    /**
     * 对要发送信息进行排序
     *
     * @return String
     **/
    public static String sortMessage(String params, String privateKey) throws Exception {
        // Only this overload returns "" for a blank key or blank params; the Map and JSONObject
        // forms append whatever key they receive.
        if (!StringUtils.isBlank(params) && !StringUtils.isBlank(privateKey)) {
            JSONObject jParams = new JSONObject(params);
            return SecureSignHelper.sortMessage(jParams.getObjectMap(), privateKey);
        }
        return "";

    }
}

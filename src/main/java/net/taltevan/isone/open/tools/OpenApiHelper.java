/*
 * Reads the mapping from API name to method, stored as JSON text under a fixed flex content key,
 * and looks up one entry's method field.
 */
package net.taltevan.isone.open.tools;

import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OpenApiHelper {

    /**
     * 获取接口与方法映射关系
     **/
    public static JSONObject getApiMethod() throws Exception {
        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("OpenAPI_MethodClass_All");
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    /**
     * 获取接口映射的方法
     **/
    public static String getMethod(String method) throws Exception {
        // Re-reads and re-parses the whole mapping on every call. Returns "" when the mapping is
        // blank, the name is absent, or the entry has no method.
        JSONObject jMethodInfo = getApiMethod();
        if (jMethodInfo != null) {
            JSONObject jMethod = jMethodInfo.optJSONObject(method);
            if (jMethod != null) {
                return jMethod.optString("method");
            }
        }
        return "";
    }
}

/*
 * Turns a JSON response from the order interface into an error text and an error code. The text
 * starts as the top-level "code" value and is replaced by "zh_desc" when "error" parses to an
 * object that holds "error_response".
 */
package net.taltevan.isone.modules.openapi.jingdong;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @className: JingDongErrorCodeHelper
 * @description: 获取京东订单接口错误异常码辅助类
 */
public class JingDongErrorCodeHelper {

    /**
     * 获取错误信息
     * @param response
     * @return
     */
    public static String getErrorMsg(JSONObject response){
        String errorMsg = response.optString("code");
        try {
            String error = response.optString("error");
            if(StringUtils.isNotBlank(error)){
                // The "error" field carries JSON as text, so it is parsed again. A parse failure
                // is printed and leaves the "code" fallback in place.
                JSONObject jError = new JSONObject(error);
                JSONObject jErrorResponse = jError.optJSONObject("error_response");
                if(jErrorResponse!=null){
                    errorMsg = jErrorResponse.optString("zh_desc");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorMsg;
    }

    /**
     * 工具类获取错误码
     * @param response
     * @return
     */
    public static String getErrorCode(JSONObject response) {
        return response.optString("code");
    }
}

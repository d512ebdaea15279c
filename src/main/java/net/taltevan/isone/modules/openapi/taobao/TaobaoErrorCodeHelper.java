/*
 * Builds a readable error message from a Taobao failure, taken either from an SDK response or from
 * its JSON result. Error code "27" always yields a fixed text asking the user to re-authorize and
 * re-bind the shop. Any other code returns the platform's msg.
 */
package net.taltevan.isone.modules.openapi.taobao;

import com.taobao.api.TaobaoResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class TaobaoErrorCodeHelper {

    public static String getErrorMsgByResponse(TaobaoResponse response) {
        String msg = null;
        String errorCode = response.getErrorCode();
        String errorMsg = response.getMsg();
        if (errorCode.equals("27")) {
            msg = "无效的SessionKey参数或session已过期，请重新授权绑定后再试";
        } else {
            msg = errorMsg;
        }
        return msg;
    }

    public static String getErrorMsgByResult(JSONObject jResult) {
        String msg = null;
        String errorCode = jResult.optString("code");
        String errorMsg = jResult.optString("msg");
        String subCode = jResult.optString("subCode");
        String subMsg = jResult.optString("subMsg");
        if (errorCode.equals("27")) {
            msg = "无效的SessionKey参数或session已过期，请重新授权绑定后再试";
        } else {
            msg = errorMsg;
            // optString gives "" for absent keys, so msg "A" with subMsg "B" becomes "A;B", while
            // a blank subMsg leaves "A" unchanged.
            if (StringUtils.isNotBlank(subMsg)) {
                msg = msg + ";" + subMsg;
            }
        }
        return msg;
    }

}

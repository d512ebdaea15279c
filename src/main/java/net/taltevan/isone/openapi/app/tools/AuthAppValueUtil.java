package net.taltevan.isone.openapi.app.tools;

import org.json.JSONObject;

public class AuthAppValueUtil {


    public static String getAppId(JSONObject jApp) throws Exception {
        if(jApp == null)
        return "";
        return jApp.optString("id");
    }

    public static String getAuthAppType(JSONObject jApp) throws Exception {
        if(jApp == null)
        return "";
        return jApp.optString("authAppType");
    }
    public static String getAppType(JSONObject jApp) throws Exception {
        if(jApp == null)
        return "";
        return jApp.optString("appType");
    }

    public static String getAppKey(JSONObject jApp) throws Exception {
        if(jApp == null)
        return "";
        return jApp.optString("appKey");
    }

    public static String getAppSecret(JSONObject jApp) throws Exception {
        if(jApp == null)
        return "";
        return jApp.optString("appSecret");
    }

    public static String getAppName(JSONObject jApp) throws Exception {
        if(jApp == null)
        return "";
        return jApp.optString("name");
    }

    public static String getMerchantId(JSONObject jApp) throws Exception {
        if(jApp == null)
        return "";
        return jApp.optString("merchantId");
    }

    public static long getExpiresIn(JSONObject jApp) throws Exception {
        if(jApp == null)
        return 0;
        // The lifetime is read from defaultExpiresIn and used as seconds by the token code.
        return jApp.optLong("defaultExpiresIn");
    }

    public static String getState(JSONObject jApp) throws Exception {
        if(jApp == null)
        return "";
        return jApp.optString("state");
    }

    public static String getEnableState(JSONObject jApp) throws Exception {
        if(jApp == null)
        return "";
        return jApp.optString("enableState");
    }

    public static int getMaxCall(JSONObject jApp) throws Exception {
        if(jApp == null)
        return  0;
        // A missing field gives 0, which is not the same as -1: checkMaxCall treats -1 as
        // unlimited and 0 as blocking every call.
        return jApp.optInt("max_call");
    }


    /**
     * Only isv1 apps take the merchant id from the caller, which matches getAuthMerchantId below.
     */
    public static boolean isNeedMerchantId(JSONObject jApp) throws Exception {
        String appType = getAppType(jApp);
        if(appType.equals("isv1")){
            return true;
        }
        return false;
    }

    /**
     * isv0 maps to the shared head_merchant id, isv1 to the caller's auth_mid, and any other type,
     * including an empty one, to the app's own merchantId.
     */
    public static String getAuthMerchantId(JSONObject jApp, String auth_mid) throws Exception {
        final String appType = AuthAppValueUtil.getAppType(jApp);
        if (appType.equals("isv0")) {
            return "head_merchant";
        } else if (appType.equals("isv1")) {
            return auth_mid;
        } else {
            return  AuthAppValueUtil.getMerchantId(jApp);
        }
    }

}

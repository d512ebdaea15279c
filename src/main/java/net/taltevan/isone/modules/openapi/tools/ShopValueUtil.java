/*
 * Reads the connection fields of a downstream shop (id, code, name, data URL, app key, app secret
 * and access token) from a shop JSON object. Each getter returns an empty string when the object
 * is null.
 */
package net.taltevan.isone.modules.openapi.tools;

import org.json.JSONObject;

/**
 * 获取下游的店铺数据 工具
 */
public class ShopValueUtil {
    /**
     * A missing key also yields an empty string through optString, so a caller cannot tell an
     * absent field from a null shop object.
     */
    public static String getShopId(JSONObject jShop) throws Exception {
        if (jShop != null)
            return jShop.optString("shopId");
        else
            return "";
    }

    public static String getShopCode(JSONObject jShop) throws Exception {
        if (jShop != null)
            return jShop.optString("shopCode");
        else
            return "";
    }

    public static String getShopName(JSONObject jShop) throws Exception {
        if (jShop != null)
            return jShop.optString("shopName");
        else
            return "";
    }

    public static String getDataUrl(JSONObject jShop) throws Exception {
        if (jShop != null)
            return jShop.optString("dataUrl");
        else
            return "";
    }

    public static String getAppKey(JSONObject jShop) throws Exception {
        if (jShop != null)
            return jShop.optString("appKey");
        else
            return "";
    }

    public static String getAppSecret(JSONObject jShop) throws Exception {
        if (jShop != null)
            return jShop.optString("appSecret");
        else
            return "";
    }

    /**
     * Unlike the other keys this one is snake_case, so the shop object must carry access_token
     * rather than accessToken.
     */
    public static String getAccessToken(JSONObject jShop) throws Exception {
        if (jShop != null)
            return jShop.optString("access_token");
        else
            return "";
    }
}

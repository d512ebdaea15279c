/*
 * Holds the app settings as static fields and caches one access_token for the whole process.
 * getAccessToken fetches a token from tokenUrl with grant_type, appid and secret. It keeps the
 * token together with the appId it was issued for and an expiry time, and returns the cached token
 * while that appId is unchanged and the time has not passed. Setting a new appId makes the next
 * call fetch again.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil;

import java.net.URLEncoder;

import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.client.TenpayHttpClient;

import org.json.JSONObject;

/**
 * 微信公众平台access_token的获取与缓存，以及APP支付共用的应用参数（静态设置）
 */
public class AccessTokenRequestHandler {

    public static final String SIGN_METHOD = "sha1";

    private static String appId = "";
    private static String appKey = "";
    private static String appSecret = "";
    private static String packageValue = "";
    private static String traceId = "";
    private static String tokenUrl = "https://api.weixin.qq.com/cgi-bin/token";
    private static String grantType = "client_credential";
    private static String genPrePayUrl = "https://api.weixin.qq.com/pay/genprepay?access_token=";

    /**
     * The cache: all three fields are written only together, inside the synchronized
     * getAccessToken.
     */
    private static String accessToken = "";
    private static String tokenAppId = "";
    private static long expireTime = 0;

    public static void setAppId(String appId) {
        AccessTokenRequestHandler.appId = appId;
    }

    public static void setAppKey(String appKey) {
        AccessTokenRequestHandler.appKey = appKey;
    }

    public static void setAppSecret(String appSecret) {
        AccessTokenRequestHandler.appSecret = appSecret;
    }

    public static void setPackageValue(String packageValue) {
        AccessTokenRequestHandler.packageValue = packageValue;
    }

    public static void setTraceId(String traceId) {
        AccessTokenRequestHandler.traceId = traceId;
    }

    public static void setTokenUrl(String tokenUrl) {
        AccessTokenRequestHandler.tokenUrl = tokenUrl;
    }

    public static void setGrantType(String grantType) {
        AccessTokenRequestHandler.grantType = grantType;
    }

    public static void setGenPrePayUrl(String genPrePayUrl) {
        AccessTokenRequestHandler.genPrePayUrl = genPrePayUrl;
    }

    /**
     * 取access_token：同一appId的token未过期时直接返回，否则向tokenUrl请求；失败时返回空串
     */
    public static synchronized String getAccessToken() {
        // appId must not be null, since this check and the URL encoding below both call methods on
        // it.
        if (accessToken.length() > 0 && appId.equals(tokenAppId) && System.currentTimeMillis() < expireTime) {
            return accessToken;
        }
        try {
            TenpayHttpClient httpClient = new TenpayHttpClient();
            httpClient.setTimeOut(5);
            httpClient.setMethod("GET");
            httpClient.setReqContent(tokenUrl + "?grant_type=" + URLEncoder.encode(grantType, "UTF-8")
                    + "&appid=" + URLEncoder.encode(appId, "UTF-8") + "&secret=" + URLEncoder.encode(appSecret, "UTF-8"));
            // On a failed call, or a reply without access_token, an empty string comes back and
            // the old cache is left as it was.
            if (!httpClient.call()) {
                return "";
            }
            JSONObject jResult = new JSONObject(httpClient.getResContent());
            String token = jResult.optString("access_token");
            if (token.length() == 0) {
                return "";
            }
            // A reply without expires_in is taken as 7200 seconds, which is cached for 7140. An
            // expires_in of 60 or less sets an expiry already past, so the next call fetches
            // again.
            long expiresIn = jResult.optLong("expires_in", 7200);
            accessToken = token;
            tokenAppId = appId;
            // 提前60秒过期，避免使用临界时刻的token
            expireTime = System.currentTimeMillis() + (expiresIn - 60) * 1000;
            return accessToken;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}

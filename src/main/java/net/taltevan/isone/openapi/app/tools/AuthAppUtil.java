package net.taltevan.isone.openapi.app.tools;

import net.taltevan.isone.openapi.IsoneOpenApiEngine;

import org.json.JSONObject;

public class AuthAppUtil {

    /**
     * 刷新AccessToken
     *
     * @param jApp
     * @return
     * @throws Exception
     */
    public static String authRefreshAccessToken(String auth_mid, JSONObject jApp) throws Exception {
        String appId = AuthAppValueUtil.getAppId(jApp);
        String authAppType = AuthAppValueUtil.getAuthAppType(jApp);
        long appExpires_in = AuthAppValueUtil.getExpiresIn(jApp);
        // Normalizes the merchant id by app type, so every isv0 lookup uses head_merchant and only
        // isv1 apps use the caller's id.
        auth_mid = AuthAppValueUtil.getAuthMerchantId(jApp, auth_mid);

        String accessTokenId = IsoneOpenApiEngine.code2AuthAppService.getAccessTokenIdByAppId(appId, auth_mid);
        JSONObject jAccessToken = IsoneOpenApiEngine.accessTokenService.getAccessToken(accessTokenId);
        //若不存在，则创建
        if (jAccessToken == null) {
            jAccessToken = new JSONObject();
            //随机生成accessToken
            String access_token = IsoneOpenApiEngine.authAppService.getAuthAppKeyGenerator().getAccessToken(authAppType);
            //随机生成refreshToken
            String refresh_token = IsoneOpenApiEngine.authAppService.getAuthAppKeyGenerator().getRefreshToken(authAppType);

            jAccessToken.put("appId", appId);
            jAccessToken.put("merchantId", auth_mid);
            jAccessToken.put("access_token", access_token);
            jAccessToken.put("refresh_token", refresh_token);
            jAccessToken.put("time", String.valueOf(System.currentTimeMillis()));
            jAccessToken.put("expires_in", String.valueOf(appExpires_in));

            //保存AccessToken到数据库
            accessTokenId = IsoneOpenApiEngine.accessTokenService.addAccessToken(jAccessToken, "u_sys");
            // Two indexes are written: app plus merchant to token id, used by the lookup above,
            // and token string to token id.
            IsoneOpenApiEngine.code2AuthAppService.saveAppId2AccessTokenId(accessTokenId, appId, auth_mid);//保存关系到 授权app表，关联的accessTokenid
            IsoneOpenApiEngine.code2AuthAppService.saveAccessToken2AccessTokenId(accessTokenId, access_token);//accessToken  -》 accessTokenId

        } else {//若存在，更新数据
            long curTime = System.currentTimeMillis();
            long authTime = jAccessToken.optLong("time");
            long expires_in = jAccessToken.optLong("expires_in") * 1000;


            // expires_in is in seconds and multiplied by 1000: a token stamped at time T with
            // expires_in 7200 is rotated once more than 7,200,000 ms have passed. The old string's
            // index entry is reset before the new string is indexed.
            if ((curTime - authTime) > expires_in) {//token过期
                String oldAccess_token = jAccessToken.optString("access_token");
                //随机生成accessToken
                String access_token = IsoneOpenApiEngine.authAppService.getAuthAppKeyGenerator().getAccessToken(authAppType);
                //随机生成refreshToken
                String refresh_token = IsoneOpenApiEngine.authAppService.getAuthAppKeyGenerator().getRefreshToken(authAppType);

                //更新accessToken 和 refreshToken
                jAccessToken.put("access_token", access_token);
                jAccessToken.put("refresh_token", refresh_token);

                IsoneOpenApiEngine.code2AuthAppService.resetAccessToken2AccessTokenId(accessTokenId, oldAccess_token);
                IsoneOpenApiEngine.code2AuthAppService.saveAccessToken2AccessTokenId(accessTokenId, access_token);//accessToken  -》 accessTokenId

            }


            // Whether rotated or not, the token's clock restarts now with the app's current
            // default lifetime, so each call also extends an unexpired token.
            jAccessToken.put("time", String.valueOf(curTime));
            jAccessToken.put("expires_in", String.valueOf(appExpires_in));
            IsoneOpenApiEngine.accessTokenService.updateAccessToken(jAccessToken);

        }
        return accessTokenId;
    }

    /**
     * 更新AccessToken
     *
     * @param jApp
     * @param jAccessToken
     * @return
     * @throws Exception
     */
    public static boolean refreshAccessToken(JSONObject jApp, JSONObject jAccessToken) throws Exception {
        long curTime = System.currentTimeMillis();
        long authTime = jAccessToken.optLong("time");
        long expires_in = jAccessToken.optLong("expires_in") * 1000;

        // An expired token is not renewed and false is returned; a token exactly expires_in
        // seconds old counts as expired here.
        if ((curTime - authTime) >= expires_in) {//token过期
            return false;

        }

        // A token that is still valid gets a fresh time and the app's current default lifetime,
        // then is saved.
        long appExpires_in = AuthAppValueUtil.getExpiresIn(jApp);
        jAccessToken.put("time", String.valueOf(curTime));
        jAccessToken.put("expires_in", String.valueOf(appExpires_in));
        IsoneOpenApiEngine.accessTokenService.updateAccessToken(jAccessToken);
        return true;
    }

    /**
     * 刷新临时code
     *
     * @param appId        app的id
     * @param auth_mid 商家id
     * @return
     * @throws Exception
     */
    public static String refreshTempCode(String appId, String auth_mid) throws Exception {
        JSONObject jTempCode = IsoneOpenApiEngine.authAppService.getTempCode(appId);

        // A missing record starts empty. A new code for one merchant replaces only that merchant's
        // entry and keeps the entries of other merchants.
        if (jTempCode == null) {
            jTempCode = new JSONObject();
        }

        //生成code
        String code = IsoneOpenApiEngine.authAppService.getAuthAppKeyGenerator().getAppCode();//随机生成AppCode
        JSONObject jMerchantCode = new JSONObject();
        jMerchantCode.put("code", code);
        // createTime is stored as a string; checkAuthCode reads it back with optLong to apply its
        // five-minute window.
        jMerchantCode.put("createTime", String.valueOf(System.currentTimeMillis()));
        jTempCode.put(auth_mid + "_code", jMerchantCode);

        IsoneOpenApiEngine.authAppService.saveTempCode(appId, jTempCode);

        return code;
    }

    public static void removeTempCode(String appId, String auth_mid) throws Exception {
        JSONObject jTempCode = IsoneOpenApiEngine.authAppService.getTempCode(appId);
        if(jTempCode == null){
            return ;
        }

        // Removes only this merchant's code and saves the record back; when there is no record,
        // nothing is written.
        jTempCode.remove(auth_mid + "_code");
        IsoneOpenApiEngine.authAppService.saveTempCode(appId, jTempCode);

    }

}

package net.taltevan.isone.openapi.app.tools;

import java.security.MessageDigest;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.product.tools.ProductValueUtil;
import net.taltevan.isone.open.tools.SecureSignHelper;
import net.taltevan.isone.openapi.IsoneOpenApiEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AuthAppPrivilegeHelper {
    public static boolean checkAuthCode(
            JSONObject jApp,
            String auth_mid,
            String code
    ) throws Exception {
        if (jApp != null) {
            String appId = AuthAppValueUtil.getAppId(jApp);
            // auth_mid is normalized by app type, so the key below (auth_mid plus _code) names
            // this merchant's entry inside the app's temp code record.
            auth_mid = AuthAppValueUtil.getAuthMerchantId(jApp, auth_mid);

            JSONObject jTempCode = IsoneOpenApiEngine.authAppService.getTempCode(appId);

            if (jTempCode == null) return false;

            String key = auth_mid + "_code";
            JSONObject jMerchantCode = jTempCode.optJSONObject(key);
            if (jMerchantCode == null) return false;

            String authCode = jMerchantCode.optString("code");
            if (constantTimeEquals(authCode, code)) {
                // A code lives five minutes: 1000 ms × 60 × 5 = 300000 ms from the stored
                // createTime. A code created 299 seconds ago passes; one created 300 seconds ago
                // fails because the comparison is strict.
                long TIME_OUT = 1000L * 60L * 5L;
                //验证有效期
                long codeCreateTime = jMerchantCode.optLong("createTime");
                if ((System.currentTimeMillis() - codeCreateTime) < TIME_OUT) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean checkAppSecret(
            JSONObject jApp,
            String appSecret
    ) throws Exception {
        if (jApp != null) {
            String authSecret = jApp.optString("appSecret");
            if (constantTimeEquals(authSecret, appSecret)) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkRefreshToken(
            JSONObject jAccessToken,
            String refresh_token
    ) throws Exception {
        if (jAccessToken != null) {
            String authRefreshToken = jAccessToken.optString("refresh_token");
            if (constantTimeEquals(authRefreshToken, refresh_token)) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkAppCallBackUrl(
            JSONObject jApp,
            String callbackUrl
    ) throws Exception {
        if (jApp != null) {
            String authCallbackUrl = jApp.optString("callbackUrl");
            // The comparison is exact and case-sensitive. A missing callbackUrl in the app record
            // reads as an empty string, which matches only an empty argument and never null.
            if (authCallbackUrl.equals(callbackUrl)) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkAccessToken(
            JSONObject jApp,
            JSONObject jAccessToken,
            String access_token
    ) throws Exception {
        if (jApp != null && jAccessToken != null) {
            String appId = AuthAppValueUtil.getAppId(jApp);
            String accessTokenAppId = jAccessToken.optString("appId");
            // The token must belong to this app; a token issued to another app fails even if its
            // string matches.
            if (!StringUtils.equals(accessTokenAppId, appId)) {
                return false;
            }
            String accessToken = jAccessToken.optString("access_token");
            long time = jAccessToken.optLong("time");
            long expires_in = jAccessToken.optLong("expires_in");
            // A record with no token string, or with a zero time or expires_in, is rejected
            // outright. time is in milliseconds and expires_in in seconds, so expires_in 7200
            // keeps the token valid for 7,200,000 ms after time.
            if (StringUtils.isNotBlank(accessToken)
                    && time > 0
                    && expires_in > 0) {
                if (constantTimeEquals(accessToken, access_token) && (System.currentTimeMillis() - time) < (expires_in * 1000)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean checkMerchantId(
            JSONObject jApp,
            JSONObject jAccessToken
    ) throws Exception {
        String merchantId = jAccessToken.optString("merchantId");

        // head_merchant is the merchant id that getAuthMerchantId gives isv0 apps, and tokens
        // carrying it skip the scope check.
        if (merchantId.equals("head_merchant")) return true;//若商家ID是head_merchant >>>> ISV0模式

        return checkMerchantId(jApp, merchantId);
    }

    public static boolean checkMerchantId(
            JSONObject jApp,
            String merchantId
    ) throws Exception {
        String appMerchantId = AuthAppValueUtil.getMerchantId(jApp);

        if (appMerchantId.equals("all")) return true;//若商家ID是all >>>> 可以访问所有商家数据

        if (appMerchantId.startsWith("og_")) {//若商家Id是组织id >> 判断权限
            return checkOrganizationPrivilege(appMerchantId, merchantId);
        }


        if (StringUtils.isNotBlank(appMerchantId)) {

            // Ids are split on commas but not trimmed, so the scope "m1, m2" matches m1 but not
            // m2. An empty app merchantId grants nothing.
            String[] mids = appMerchantId.split(",");
            for (int i = 0; i < mids.length; i++) {
                if (merchantId.equals(mids[i])) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * 验证是否有权限
     *
     * @param appMerchantId  操作的app所拥有的权限商家ID
     * @param dataMerchantId 被访问数据的所属商家ID
     * @return
     * @throws Exception
     */
    public static boolean checkPrivilege(
            String appMerchantId,
            String dataMerchantId
    ) throws Exception {
        // A null app merchant id grants access to every merchant's data, and so does
        // head_merchant. Any other id that does not start with og_ must equal the data's merchant
        // id exactly.
        if (appMerchantId == null) {
            return true;
        }
        if (appMerchantId.equals("head_merchant")) {
            return true;
        }
        if (appMerchantId.startsWith("og_")) {//若商家Id是组织id >> 判断权限
            return checkOrganizationPrivilege(appMerchantId, dataMerchantId);
        } else {
            if (appMerchantId.equals(dataMerchantId)) {
                return true;
            }

        }
        return false;
    }

    /**
     * 若商家Id是组织id >> 判断权限
     *
     * @param appMerchantId  app拥有权限的组织id
     * @param dataMerchantId 被访问数据的商家id
     * @return
     * @throws Exception
     */
    public static boolean checkOrganizationPrivilege(String appMerchantId, String dataMerchantId) throws Exception {
        // Looks up the data's merchant, takes its columnId and fetches that column's path under
        // col_merchant_all. Access is granted when the app's og_ id equals the id of any column on
        // that path. An unknown merchant is refused.
        JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(dataMerchantId);
        if (jMerchant != null) {
            String orgId = jMerchant.optString("columnId");
            List<JSONObject> cols = IsoneBaseEngine.columnService.getColumnPath(orgId, "col_merchant_all", true);
            for (
                    JSONObject jcol : cols
                    ) {
                if (StringUtils.equals(appMerchantId, jcol.optString("id"))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean checkTimestamp(String timestamp) throws Exception {
        // An unparseable timestamp leaves time at 0, which the check below treats as a failure.
        long time = 0;
        try {
            time = DateUtil.getStringTime(timestamp);
        } catch (Exception e) {
        }
        // The window is 6 × 60 × 1000 = 360000 ms on either side of now, inclusive, so a timestamp
        // up to six minutes early or late passes.
        int differenceTime = 6 * 60 * 1000;//时间差
        if (time != 0) {
            if (Math.abs(time - System.currentTimeMillis()) <= differenceTime) return true;
        }
        return false;
    }

    public static boolean checkProducts(
            String appMerchantId,
            List<JSONObject> products
    ) throws Exception {
        if (appMerchantId.equals("head_merchant")) return true;//总后台可以操作所有商品

        // Every product must pass checkPrivilege: one product from an uncovered merchant rejects
        // the whole list, and an empty list passes.
        for (
                JSONObject jProduct : products
                ) {
            String pMerchantId = ProductValueUtil.getMerchantId(jProduct);
            if (!checkPrivilege(appMerchantId, pMerchantId)) {
                return false;
            }
        }

        return true;
    }

    public static boolean checkSign(String access_token, String app_key, String app_secret, String format, String method, String param_json, String timestamp, String v, String sign) throws Exception {
        // Recomputes the MD5 signature from the request fields and the app secret through
        // SecureSignHelper, then compares it with the supplied sign.
        String md5Sign = SecureSignHelper.md5Sign(access_token, app_key, app_secret, format, method, param_json, timestamp, v);
        return constantTimeEquals(md5Sign, sign);
    }

    private static boolean constantTimeEquals(String expected, String actual) throws Exception {
        if (expected == null || actual == null) {
            return false;
        }
        // MessageDigest.isEqual compares the whole byte arrays instead of stopping at the first
        // differing byte; arrays of different lengths return false.
        return MessageDigest.isEqual(expected.getBytes("UTF-8"), actual.getBytes("UTF-8"));
    }

    public static boolean checkAppState(JSONObject jApp) throws Exception {

        //后台审核状态
        String state = AuthAppValueUtil.getState(jApp);
        //后台冻结状态
        String enableState = AuthAppValueUtil.getEnableState(jApp);

        // Only enableState "0" counts as active; a missing value reads as an empty string and is
        // rejected.
        if (!enableState.equals("0")) return false;//冻结

        return true;
    }

    public static boolean checkMaxCall(JSONObject jApp) throws Exception {
        String app_key = AuthAppValueUtil.getAppKey(jApp);
        //最大调用次数, -1 表示不限制
        int max_call = AuthAppValueUtil.getMaxCall(jApp);

        JSONObject jAccessStat = AppAccessStatUtil.getTodayAccessStat(app_key);

        // max_call -1 means unlimited. Otherwise the call is allowed while today's amount is below
        // the limit: max_call 1000 allows it after 999 logged calls and refuses it at 1000. A
        // missing max_call reads as 0 and refuses every call.
        if (max_call == -1) {
            return true;
        } else {
            if (max_call > jAccessStat.optInt("amount")) {
                return true;
            }
        }
        return false;
    }
}

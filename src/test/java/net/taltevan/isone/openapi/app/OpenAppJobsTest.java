package net.taltevan.isone.openapi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.taltevan.isone.ProgramContext;
import net.taltevan.isone.openapi.IsoneOpenApiEngine;
import net.taltevan.isone.openapi.app.tools.AppAccessStatUtil;
import net.taltevan.isone.openapi.app.tools.AuthAppPrivilegeHelper;
import net.taltevan.isone.openapi.app.tools.AuthAppUtil;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The services behind the open API gateway (apps, keys, tokens, daily limits). */
public class OpenAppJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramContext.get();
    }

    private static JSONObject newApp(int maxCall) throws Exception {
        JSONObject jApp = new JSONObject();
        jApp.put("name", "isv" + System.nanoTime());
        jApp.put("authAppType", "isv");
        jApp.put("appType", "isv0");
        jApp.put("enableState", "0");
        jApp.put("max_call", maxCall);
        jApp.put("defaultExpiresIn", 3600);
        String appId = IsoneOpenApiEngine.authAppService.addApp("isv", jApp, "u_1");
        return IsoneOpenApiEngine.authAppService.getAppById(appId);
    }

    // an ISV app gets a key and secret, is found by its key, and a reset key replaces the old one;
    // an added app and the seeded partner app are both in the platform's list of their type
    @Test
    public void appKeyResolvesAndResetReplacesIt() throws Exception {
        JSONObject jApp = newApp(-1);
        assertTrue(IsoneOpenApiEngine.authAppService.getAppList("head_merchant", "isv").getRange(0, -1).stream()
                .anyMatch(o -> jApp.optString("id").equals(o.getObjid())));
        assertTrue(IsoneOpenApiEngine.authAppService.getAppList("head_merchant", "isv1").getRange(0, -1).stream()
                .anyMatch(o -> "authApp_0".equals(o.getObjid())));
        String oldKey = jApp.optString("appKey");
        assertEquals(jApp.optString("id"), IsoneOpenApiEngine.authAppService.getAppByKey(oldKey).optString("id"));

        JSONObject reset = IsoneOpenApiEngine.authAppService.resetAppKey(jApp.optString("id"));
        assertNotEquals(oldKey, reset.optString("appKey"));
        assertNotEquals(jApp.optString("appSecret"), reset.optString("appSecret"));
        assertNull(IsoneOpenApiEngine.authAppService.getAppByKey(oldKey));
        assertEquals(jApp.optString("id"), IsoneOpenApiEngine.authAppService.getAppByKey(reset.optString("appKey")).optString("id"));
    }

    // the app's access token is issued once per merchant, checks against the app, and its lookup works
    @Test
    public void accessTokenIsIssuedOnceAndChecked() throws Exception {
        JSONObject jApp = newApp(-1);
        String tokenId = AuthAppUtil.authRefreshAccessToken("head_merchant", jApp);
        assertEquals(tokenId, AuthAppUtil.authRefreshAccessToken("head_merchant", jApp));

        JSONObject jToken = IsoneOpenApiEngine.accessTokenService.getAccessToken(tokenId);
        String token = jToken.optString("access_token");
        assertEquals(tokenId, IsoneOpenApiEngine.code2AuthAppService.getAccessTokenIdByAccessToken(token));
        assertTrue(AuthAppPrivilegeHelper.checkAccessToken(jApp, jToken, token));
        assertFalse(AuthAppPrivilegeHelper.checkAccessToken(jApp, jToken, token + "x"));
        assertFalse(AuthAppPrivilegeHelper.checkAccessToken(newApp(-1), jToken, token));

        // an expired token is not accepted
        jToken.put("time", String.valueOf(System.currentTimeMillis() - 3601 * 1000L));
        assertFalse(AuthAppPrivilegeHelper.checkAccessToken(jApp, jToken, token));
    }

    // calls are counted per app and day; the daily limit stops the call after max_call; a frozen app is refused
    @Test
    public void dailyCallLimitAndFrozenApp() throws Exception {
        JSONObject jApp = newApp(2);
        assertTrue(AuthAppPrivilegeHelper.checkMaxCall(jApp));
        AppAccessStatUtil.logAccess(jApp, "ly.product.get", true);
        AppAccessStatUtil.logAccess(jApp, "ly.product.get", false);
        assertFalse(AuthAppPrivilegeHelper.checkMaxCall(jApp));
        JSONObject stat = AppAccessStatUtil.getTodayAccessStat(jApp.optString("appKey"));
        assertEquals(2, stat.optInt("amount"));
        assertEquals(1, stat.getJSONObject("ly.product.get").optInt("success"));
        assertEquals(1, stat.getJSONObject("ly.product.get").optInt("error"));

        assertTrue(AuthAppPrivilegeHelper.checkAppState(jApp));
        jApp.put("enableState", "1");
        assertFalse(AuthAppPrivilegeHelper.checkAppState(jApp));
    }
}

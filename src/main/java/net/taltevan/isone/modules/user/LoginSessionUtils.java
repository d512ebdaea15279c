/*
 * Keeps login state in the session service for two audiences. A backend login stores
 * "userId-passwordVid" under one key, and each lookup reloads the user and rejects the login once
 * the password version differs. A frontend login stores the user id, login time, keep-alive span
 * and last-active time together. Each frontend lookup checks the idle gap and, if still valid,
 * rewrites the last-active time, so every successful call pushes expiry forward. Both login
 * methods fire a before event and an after event on AdvancedEventBus with a context map holding
 * user_id and request.
 */
package net.taltevan.isone.modules.user;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.ordereventbus.impl.AdvancedEventBus;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class LoginSessionUtils {

    private static final String BackendUserKey = "backendUserId";
    private static final String FrontUserKey = "frontUserId";
    private static final String LoginTimeKey = "loginTime";
    private static final String KeepLoginTimeKey = "keepLoginSecs";       //登陆状态保持时间
    private static final String LastActiveTimeKey = "lastActiveTime";

    public static void loginBackend(HttpServletRequest request, HttpServletResponse response, String userId) throws Exception {

        // The same context map is passed to the before and after events, so anything a before
        // handler stores in it is visible to the after handlers.
        Map ctx = new HashMap();
        ctx.put("user_id", userId);
        ctx.put("request", request);
        AdvancedEventBus.fire("userLoginBackendBefore", ctx);

        JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
        // A user with no passwordVid is recorded as "0". Storing the version lets a password
        // change end existing backend logins.
        String passwordVid = jUser.optString("passwordVid", "0");
        IsoneBaseEngine.sessionService.addSessionValue(BackendUserKey, userId + "-" + passwordVid, request, response);

        AdvancedEventBus.fire("userLoginBackendAfter", ctx);
    }

    public static void logoutBackend(HttpServletRequest request) {
        IsoneBaseEngine.sessionService.removeSessionValue(BackendUserKey, request);
    }

    public static String getBackendLoginUserId(HttpServletRequest request) {
        String value = IsoneBaseEngine.sessionService.getSessionValue(BackendUserKey, request);
        if (StringUtils.isNotBlank(value)) {
            // The stored value must split into exactly two parts. Example: "u_5-3" gives user
            // "u_5" and version "3"; a user id containing "-" yields more parts and is treated as
            // not logged in.
            String[] vv = value.split("-");
            if (vv.length == 2) {
                try {
                    String userId = vv[0];
                    String pVid = vv[1];

                    // check if password vid is changed, if changed,
                    // then the login is invalidated

                    JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
                    String passwordVid = jUser.optString("passwordVid", "0");
                    if (!passwordVid.equals(pVid)) {
                        return null;
                    }
                    return userId;
                } catch (Exception ex) {
                    // Any exception during the lookup is printed and falls through to the null
                    // result.
                    ex.printStackTrace();
                }
            }
        }
        return null;
    }

    public static void loginFrontend(HttpServletRequest request, HttpServletResponse response, String userId) throws Exception {

        Map ctx = new HashMap();
        ctx.put("user_id", userId);
        ctx.put("request", request);
        AdvancedEventBus.fire("userLoginFrontendBefore", ctx);

        long now = System.currentTimeMillis();
        Map data = new HashMap();
        data.put(FrontUserKey, userId);
        data.put(LoginTimeKey, "" + now);
        // The span is in milliseconds, 60*60*1000 = 3,600,000, and it is stored as a number while
        // the times are stored as strings.
        data.put(KeepLoginTimeKey, 60 * 60 * 1000); // default keep session for 60 minutes
        data.put(LastActiveTimeKey, "" + now);

        IsoneBaseEngine.sessionService.addSessionValues(data, request, response);
        AdvancedEventBus.fire("userLoginFrontendAfter", ctx);

    }

    public static void logoutFrontend(HttpServletRequest request) {
        IsoneBaseEngine.sessionService.removeSessionValue(FrontUserKey, request);
    }

    public static String getFrontendLoginUserId(HttpServletRequest request) {
        JSONObject jSession = IsoneBaseEngine.sessionService.getSession(request);
        // Returns null when no session exists at all, but "" when the session has no user or has
        // expired, so callers must handle both values.
        if (jSession == null) {
            return null;
        }
        String userId = jSession.optString(FrontUserKey);
        if (StringUtils.isBlank(userId)) {
            return "";
        }

        //若lastActiveTime+KeepLoginSecs小于当前时间，说明登陆状态持续时间已超过,应提示登陆超时
        long lastActiveTime = jSession.optLong(LastActiveTimeKey);
        long now = System.currentTimeMillis();
        long keepLoginTime = jSession.optLong(KeepLoginTimeKey);
        // Example: last active at 1,000,000 and now at 4,700,000 gives a gap of 3,700,000, which
        // exceeds 3,600,000 and returns "". A missing span reads as 0, so any positive gap expires
        // it.
        if (now - lastActiveTime > keepLoginTime) {
            return "";
        }


        // update the last active time when get the login session
        try {
            // A failure to refresh the time is only printed; the user id is still returned for
            // this request.
            IsoneBaseEngine.sessionService.setSessionValue(jSession.optString("id"), LastActiveTimeKey, "" + now);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return userId;
    }


    /**
     * keepLoginTime is compared in milliseconds by getFrontendLoginUserId and applies to the
     * session found for this request.
     */
    public static void setKeepLoginTime(long keepLoginTime, HttpServletRequest request) throws Exception {
        String sessionId = IsoneBaseEngine.sessionService.getSessionId(request);
        try {
            IsoneBaseEngine.sessionService.setSessionValue(sessionId, KeepLoginTimeKey, "" + keepLoginTime);
        } catch (Exception ex) {
            throw ex;
        }
    }
}

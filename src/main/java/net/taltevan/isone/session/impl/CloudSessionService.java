/*
 * Keeps session values on a remote session server reached by plain HTTP GET requests. Each call
 * reads the base URL from the system argument sessionServerUrl, carries the session id from the
 * "sid" cookie as a ;jsessionid path parameter, and reads the first line of the reply. Writes
 * store the id the server returns back into the "sid" cookie, so later reads reach the same server
 * session. A blank URL turns every request-based call into a no-op, and failures are printed
 * rather than thrown.
 */
package net.taltevan.isone.session.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.modules.user.cookie.CookieService;
import net.taltevan.isone.session.ISessionService;
import net.taltevan.pigeon.list.ISortList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

@Deprecated
public class CloudSessionService implements ISessionService {

    /**
     * Without a sid cookie the request carries no jsessionid, and the server's reply line becomes
     * the new sid cookie.
     */
    public void addSessionValue(String sessionName, String value, HttpServletRequest request, HttpServletResponse response) {
        try {
            String httpUrl = getHttpUrl();

            if (StringUtils.isBlank(httpUrl)) {
                return;
            }

            String sessionId = CookieService.getCookieValueByName(request, "sid");

            if (StringUtils.isNotBlank(sessionId)) {
                // The session id and every parameter are URL-encoded; a null value makes encode
                // throw, and the outer catch swallows that exception.
                httpUrl = httpUrl + "/session/addSession.jsp;jsessionid=" + URLEncoder.encode(sessionId, "UTF-8") + "?sessionName=" + URLEncoder.encode(sessionName, "UTF-8") + "&value=" + URLEncoder.encode(value, "UTF-8");
            } else {
                httpUrl = httpUrl + "/session/addSession.jsp?sessionName=" + URLEncoder.encode(sessionName, "UTF-8") + "&value=" + URLEncoder.encode(value, "UTF-8");
            }
            URL getUrl = new URL(httpUrl);

            HttpURLConnection connection = (HttpURLConnection) getUrl.openConnection();

            try {
                connection.connect();

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {

                    sessionId = reader.readLine();

                    // 1_800 * 1000 gives 1,800,000, passed as the cookie age to
                    // CookieService.addCookie.
                    int maxAge = 1_800 * 1000;

                    CookieService.addCookie("sid", sessionId, maxAge, response);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addSessionValues(Map values, HttpServletRequest request, HttpServletResponse response) {

    }

    /**
     * Passes remove=true to the server, where getSessionValueNotRemove passes false.
     */
    public String getSessionValue(String sessionName, HttpServletRequest request) {
        return getSessionValue(sessionName, "true", request);
    }

    @Override
    public String getSessionValueNotRemove(String sessionName, HttpServletRequest request) {
        return getSessionValue(sessionName, "false", request);
    }

    public JSONObject getSession(HttpServletRequest request) {
        return null;
    }

    /**
     * Returns null when the sid cookie or the server URL is blank, null if the reply has no line,
     * and "" when an IOException occurs before the reply is read. Other exceptions propagate to
     * the caller.
     */
    private String getSessionValue(String sessionName, String remove, HttpServletRequest request) {
        String value = "";
        try {
            String sessionId = CookieService.getCookieValueByName(request, "sid");

            if (StringUtils.isBlank(sessionId)) {
                return null;
            }

            String httpUrl = getHttpUrl();

            if (StringUtils.isBlank(httpUrl)) {
                return null;
            }
            httpUrl = httpUrl + "/session/getSession.jsp;jsessionid=" + URLEncoder.encode(sessionId, "UTF-8") + "?sessionName=" + URLEncoder.encode(sessionName, "UTF-8") + "&remove=" + remove;

            URL getUrl = new URL(httpUrl);

            HttpURLConnection connection = (HttpURLConnection) getUrl.openConnection();

            try {
                connection.connect();

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {

                    value = reader.readLine();
                }
            } finally {
                connection.disconnect();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return value;
    }

    public void removeSessionValue(String sessionName, HttpServletRequest request) {
        try {
            String sessionId = CookieService.getCookieValueByName(request, "sid");

            if (StringUtils.isBlank(sessionId)) {
                return;
            }

            String httpUrl = getHttpUrl();

            if (StringUtils.isBlank(httpUrl)) {
                return;
            }
            httpUrl = httpUrl + "/session/removeSession.jsp;jsessionid=" + URLEncoder.encode(sessionId, "UTF-8") + "?sessionName=" + URLEncoder.encode(sessionName, "UTF-8");

            URL getUrl = new URL(httpUrl);

            HttpURLConnection connection = (HttpURLConnection) getUrl.openConnection();

            connection.connect();

            // Reading the response code makes the connection send the request and wait for the
            // reply, whose body is not needed.
            connection.getResponseCode();

            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the sid cookie as is, without asking the server whether that session exists.
     */
    public String getSessionId(HttpServletRequest request) throws Exception {
        String sessionId = CookieService.getCookieValueByName(request, "sid");
        return sessionId;
    }

    /**
     * This and the three sessionId-based methods below always throw, as they have no request from
     * which to read the sid cookie.
     */
    @Override
    public ISortList getSessionList() throws Exception {
        throw new Exception("not supported");
    }

    @Override
    public void deleteSession(String sessionId) throws Exception {
        throw new Exception("not supported");
    }

    @Override
    public void setSessionValue(String sessionId, String name, String value) throws Exception {
        throw new Exception("not supported");
    }

    @Override
    public void removeSessionValue(String sessionId, String name) throws Exception {
        throw new Exception("not supported");
    }

    /**
     * Returns "" when the argument is missing, its value is blank or the lookup throws. Callers
     * treat that blank URL as no server and return without sending a request.
     */
    public String getHttpUrl() {
        String url = "";
        try {
            JSONObject argObj = SysArgumentUtil.getSysArgument("head_merchant", "col_sysargument", "sessionServerUrl");

            if (argObj == null) {
                return url;
            }
            String value = argObj.optString("value");

            if (StringUtils.isNotBlank(value)) {
                url = value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }
}

/*
 * Declares the session store used by web requests. Values keyed by name are added, read and
 * removed through the request and response, while the sessionId-based methods act on a stored
 * session directly, without a request.
 */
package net.taltevan.isone.session;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface ISessionService {

    public static final String VALIDATE_CODE = "ValidateCode";
    public static final String ORDER_FORM_TOKEN = "orderFormToken";
    public static final String TAOBAOORDER_FORM_INFO="taoOrderFormInfo";

    /**
     * Default name of the cookie that carries the session id in PigeonSessionService when no other
     * name is set.
     */
    public static final String SESSION_COOKIE_NAME = "isid";

    public void addSessionValue(String sessionName, String value, HttpServletRequest request,
                                HttpServletResponse response);

    public void addSessionValues(Map values, HttpServletRequest request, HttpServletResponse response);

    /**
     * May consume the value: NormalSessionService removes the attribute after reading it, unlike
     * getSessionValueNotRemove.
     */
    public String getSessionValue(String sessionName, HttpServletRequest request);

    public String getSessionValueNotRemove(String sessionName, HttpServletRequest request);

    public JSONObject getSession(HttpServletRequest request);

    public void removeSessionValue(String sessionName, HttpServletRequest request);

    public String getSessionId(HttpServletRequest request) throws Exception;

    public ISortList getSessionList() throws Exception;

    public void deleteSession(String sessionId) throws Exception;

    public void setSessionValue(String sessionId, String name, String value) throws Exception;

    public void removeSessionValue(String sessionId, String name) throws Exception;


}

/*
 * Keeps session values as attributes of the servlet container's HttpSession, so the container
 * issues and tracks the session id. Only the request-based methods store or read anything; the
 * sessionId-based ones throw, return null or do nothing.
 */
package net.taltevan.isone.session.impl;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.taltevan.isone.session.ISessionService;
import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

@Deprecated
public class NormalSessionService implements ISessionService {

    public void addSessionValue(String sessionName, String value, HttpServletRequest request, HttpServletResponse response) {
        try {
            // getSession(true) creates a session when none exists, so a write always has a session
            // to store into.
            HttpSession httpSession = request.getSession(true);
            httpSession.setAttribute(sessionName, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addSessionValues(Map values, HttpServletRequest request, HttpServletResponse response) {

    }

    /**
     * Reads a one-shot value: the attribute is removed right after reading, so a second call
     * returns null. Without a session it returns "" and creates none. A non-String attribute fails
     * the cast, the error is printed, "" is returned and the attribute stays in place.
     */
    public String getSessionValue(String sessionName, HttpServletRequest request) {
        String value = "";
        try {
            HttpSession httpSession = request.getSession(false);
            if (httpSession != null) {
                value = (String) httpSession.getAttribute(sessionName);
                httpSession.removeAttribute(sessionName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Same lookup as getSessionValue, but the attribute is left in place.
     */
    public String getSessionValueNotRemove(String sessionName, HttpServletRequest request) {
        String value = "";
        try {
            HttpSession httpSession = request.getSession(false);
            if (httpSession != null) {
                value = (String) httpSession.getAttribute(sessionName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public JSONObject getSession(HttpServletRequest request) {
        return null;
    }

    /**
     * Without a session there is nothing to remove, and none is created.
     */
    public void removeSessionValue(String sessionName, HttpServletRequest request) {
        try {
            HttpSession httpSession = request.getSession(false);
            if (httpSession != null) {
                httpSession.removeAttribute(sessionName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null rather than creating a session when the request has none.
     */
    public String getSessionId(HttpServletRequest request) throws Exception {
        HttpSession httpSession = request.getSession(false);
        if (httpSession == null) {
            return null;
        }
        return httpSession.getId();
    }

    @Override
    public ISortList getSessionList() throws Exception {
        return null;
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
    }
}

/*
 * Stores each session as JSON text in the pigeon flex-object store, keyed by session id, and
 * registers every new id in the sort list TempSessionList. The id comes from a cookie, named isid
 * unless setSessionCookieName chose another, and is kept only if the store still holds content for
 * it. Otherwise one new id is minted and cached in the request, so all calls in that request share
 * it. Request-based writes load the JSON, change it, save it through saveSession and set the
 * cookie once per request. setPigeon must be called before any method that touches storage.
 */
package net.taltevan.isone.session.impl;

import java.security.SecureRandom;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.modules.domain.DomainUtil;
import net.taltevan.isone.session.ISessionService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class PigeonSessionService implements ISessionService {

    /**
     * Injected through setPigeon; every storage, list and id-generator call goes through it.
     */
    IPigeonEngine pigeon;
    SecureRandom random = null;

    /**
     * Null means the default ISessionService.SESSION_COOKIE_NAME is used.
     */
    String sessionCookieName = null;

    public String getSessionCookieName() {
        if (sessionCookieName == null) {
            return ISessionService.SESSION_COOKIE_NAME;
        }
        return sessionCookieName;
    }

    public void setSessionCookieName(String sessionCookieName) {
        this.sessionCookieName = sessionCookieName;
    }

    byte[] seed;

    /**
     * Seeds the generator with 16 bytes from generateSeed. setSeed adds to the seed SecureRandom
     * already has rather than replacing it.
     */
    public PigeonSessionService() {
        random = new SecureRandom();
        seed = random.generateSeed(16);
        random.setSeed(seed);
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Joins 16 random bytes, written as 32 lowercase hex characters, with the decimal number from
     * the TempSession id generator. For example, 32 hex characters followed by "1057" make a
     * 36-character id.
     */
    private String getNewId() throws Exception {

        String id = "" + pigeon.getIdGenerator().getId("TempSession");

        byte[] rand = new byte[16];

        random.nextBytes(rand);

        String sessionId = Hex.encodeHexString(rand) + id;

        return sessionId;
    }


    public String getListName() throws Exception {
        return "TempSessionList";
    }

    @Override
    public ISortList getSessionList() throws Exception {
        String listName = getListName();
        // Every call looks the list up again through the list factory; nothing is cached here.
        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * Uses the session id as both key and object id, the same pair deleteFromList builds to find
     * the entry. Failures are printed, not thrown.
     */
    public void add2List(String sessionId) {
        try {
            SortListObject newObj = new SortListObject();
            newObj.setKey(sessionId);
            newObj.setObjid(sessionId);

            getSessionList().add(newObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteFromList(String sessionId) {
        try {
            SortListObject newObj = new SortListObject();
            newObj.setKey(sessionId);
            newObj.setObjid(sessionId);
            getSessionList().delete(newObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or blank "id" field marks a session that was never saved. The id is then written
     * into the JSON and added to the list once, so later saves only overwrite the content.
     */
    private String saveSession(String sessionId, JSONObject jSession) throws Exception {
        String id = jSession.optString("id");
        if (StringUtils.isBlank(id)) {
            // 新的，加到列表
            jSession.put("id", sessionId);
            add2List(sessionId);
        }
        pigeon.getFlexObjectFactory().saveContent(sessionId, jSession.toString());
        return sessionId;
    }

    /**
     * Returns null for a blank id or when the store has no content. Content that is not valid JSON
     * makes the JSONObject constructor throw.
     */
    public JSONObject getSession(String sessionId) throws Exception {

        if (StringUtils.isBlank(sessionId)) {
            return null;
        }

        String s = pigeon.getFlexObjectFactory().getContent(sessionId);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    /**
     * Returns "" when there are no cookies or none has the name; the first match wins.
     */
    private static String getCookieValueByName(HttpServletRequest request, String cookieName) {
        String cookieValue = "";
        try {
            Cookie[] cookies = request.getCookies();
            if (cookies != null) {
                for (int i = 0; i < cookies.length; i++) {
                    Cookie cookie = cookies[i];
                    if (cookie.getName().equals(cookieName)) {
                        cookieValue = cookie.getValue();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cookieValue;
    }

    public void addSessionValues(Map values, HttpServletRequest request, HttpServletResponse response) {

        try {

            JSONObject jSession = null;
            // getSessionId never returns blank, because it mints an id when the cookie holds none,
            // so saveSession always gets a key.
            String sessionId = getSessionId(request);
            if (StringUtils.isNotBlank(sessionId)) {
                jSession = getSession(sessionId);
            }
            if (jSession == null) {
                jSession = new JSONObject();
            }
            // Keys and values are stored with toString. A null key or value throws before
            // saveSession, so none of the map is saved.
            for (Object o : values.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                String sessionName = entry.getKey().toString();
                String value = entry.getValue().toString();
                jSession.put(sessionName, value);
            }
            saveSession(sessionId, jSession);

            // The request attribute sessionCookieAdded makes the cookies go out once per request,
            // even when several values are written.
            Boolean sessionCookieAdded = (Boolean)request.getAttribute("sessionCookieAdded");

            if (sessionCookieAdded == null) {  // 如果没有添加过Cookie
                // 365 * 24 * 60 * 60 = 31,536,000 seconds, which is one year. The first write in
                // each request renews this expiry.
                int maxAge = 365 * 24 * 60 * 60;

                String cookieDomains = DomainUtil.getCookieDomain();
                if (StringUtils.isNotBlank(cookieDomains)) {
                    // Domains are separated by ";", so "a.com;b.com" sets cookies for ".a.com" and
                    // ".b.com"; blank entries are skipped.
                    String cds[] = cookieDomains.split(";");
                    for (int i = 0; i < cds.length; i++) {
                        String domain = cds[i];
                        if (!StringUtils.isBlank(domain)) {
                            Cookie cookie = new Cookie(getSessionCookieName(), sessionId);
                            cookie.setPath("/");
                            cookie.setMaxAge(maxAge);
                            cookie.setDomain("." + domain);
                            cookie.setHttpOnly(true);
                            response.addCookie(cookie);
                        }
                    }
                }

                // A host-only cookie is always added as well, so the id still comes back when no
                // cookie domain is configured.
                Cookie cookie = new Cookie(getSessionCookieName(), sessionId);
                cookie.setPath("/");
                cookie.setMaxAge(maxAge);
                cookie.setHttpOnly(true);
                response.addCookie(cookie);
                request.setAttribute("sessionCookieAdded", Boolean.TRUE); // 标识此Cookie已经添加过了
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same load, update, save and cookie steps as addSessionValues, for a single name and value.
     */
    public void addSessionValue(String sessionName, String value, HttpServletRequest request, HttpServletResponse response) {

        try {

            JSONObject jSession = null;
            String sessionId = getSessionId(request);
            if (StringUtils.isNotBlank(sessionId)) {
                jSession = getSession(sessionId);
            }
            if (jSession == null) {
                jSession = new JSONObject();
            }
            jSession.put(sessionName, value);
            saveSession(sessionId, jSession);

            Boolean sessionCookieAdded = (Boolean)request.getAttribute("sessionCookieAdded");

            if (sessionCookieAdded == null) {  // 如果没有添加过Cookie
                int maxAge = 365 * 24 * 60 * 60;

                String cookieDomains = DomainUtil.getCookieDomain();
                if (StringUtils.isNotBlank(cookieDomains)) {
                    String cds[] = cookieDomains.split(";");
                    for (int i = 0; i < cds.length; i++) {
                        String domain = cds[i];
                        if (!StringUtils.isBlank(domain)) {
                            Cookie cookie = new Cookie(getSessionCookieName(), sessionId);
                            cookie.setPath("/");
                            cookie.setMaxAge(maxAge);
                            cookie.setDomain("." + domain);
                            cookie.setHttpOnly(true);
                            response.addCookie(cookie);
                        }
                    }
                }

                Cookie cookie = new Cookie(getSessionCookieName(), sessionId);
                cookie.setPath("/");
                cookie.setMaxAge(maxAge);
                cookie.setHttpOnly(true);
                response.addCookie(cookie);
                request.setAttribute("sessionCookieAdded", Boolean.TRUE); // 标识此Cookie已经添加过了
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getSessionValue(String sessionName, HttpServletRequest request) {
        return getSessionValue(sessionName, "true", request);
    }

    @Override
    public String getSessionValueNotRemove(String sessionName, HttpServletRequest request) {
        return getSessionValue(sessionName, "false", request);
    }

    /**
     * For a visitor without a stored session, getSessionId mints an id that has no content yet, so
     * this returns null.
     */
    public JSONObject getSession(HttpServletRequest request) {
        try {
            JSONObject jSession = null;
            String sessionId = getSessionId(request);
            jSession = getSession(sessionId);
            if (jSession != null) {
                return jSession;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when no session is stored, and "" when the name is missing, because optString
     * defaults to an empty string.
     */
    private String getSessionValue(String sessionName, String remove, HttpServletRequest request) {
        String value = "";
        try {
            String sessionId = getSessionId(request);
            JSONObject jSession = getSession(sessionId);
            if (jSession == null) {
                return null;
            }
            value = jSession.optString(sessionName);
            if (remove != null && remove.equals("true")) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * The changed JSON is saved back; no cookie is set here because the session already exists.
     */
    public void removeSessionValue(String sessionName, HttpServletRequest request) {
        try {
            String sessionId = getSessionId(request);

            if (StringUtils.isBlank(sessionId)) {
                return;
            }

            JSONObject jSession = getSession(sessionId);
            if (jSession == null) {
                return;
            }
            jSession.remove(sessionName);
            saveSession(sessionId, jSession);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A cookie id whose content the store no longer returns is dropped, so that old cookie leads
     * to a new id. The new id is not saved until a value is written.
     */
    public String getSessionId(HttpServletRequest request) throws Exception {
        String sessionId = getCookieValueByName(request, getSessionCookieName());
        if (StringUtils.isNotBlank(sessionId) && getSession(sessionId) == null) {
            sessionId = null;
        }
        if (StringUtils.isBlank(sessionId)) {

            // 这里处理，如果Cookie里没有取到已存在的会话，则第一次取或创建一个新ID时，将ID放在request里，下次再从request里取
            sessionId = (String)request.getAttribute("newSessionId");
            if (StringUtils.isBlank(sessionId)) {
                sessionId = getNewId();
                request.setAttribute("newSessionId", sessionId);
            }
        }
        return sessionId;
    }

    /**
     * Saves null content for the id, then removes the id from the list.
     */
    @Override
    public void deleteSession(String sessionId) throws Exception {
        if (StringUtils.isBlank(sessionId)) {
            return;
        }
        pigeon.getFlexObjectFactory().saveContent(sessionId, null);
        deleteFromList(sessionId);
    }

    /**
     * Only updates a stored session: an unknown id is ignored rather than created, and no cookie
     * is touched.
     */
    @Override
    public void setSessionValue(String sessionId, String name, String value) throws Exception {

        JSONObject jSession = getSession(sessionId);
        if (jSession == null) {
            return;
        }
        jSession.put(name, value);
        saveSession(sessionId, jSession);
    }

    /**
     * As with setSessionValue, an unknown id is ignored.
     */
    @Override
    public void removeSessionValue(String sessionId, String name) throws Exception {
        JSONObject jSession = getSession(sessionId);
        if (jSession == null) {
            return;
        }
        jSession.remove(name);
        saveSession(sessionId, jSession);
    }
}

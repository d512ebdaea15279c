package net.taltevan.isone.session;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.modules.domain.DomainUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Cookie upkeep for the login session.
 */
public class CookieHelper {

    /**
     * Sends the request's cookie of that name back with a new max age (seconds), on path "/" of
     * this host and of each configured cookie domain, as the session service sets it. Nothing
     * happens when the request has no such cookie.
     */
    public static void updateLoginCookieValidateTime(String cookieName, int maxAge,
                                                     HttpServletRequest request, HttpServletResponse response) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return;
        }
        for (Cookie old : cookies) {
            if (!cookieName.equals(old.getName()) || StringUtils.isBlank(old.getValue())) {
                continue;
            }
            try {
                String cookieDomains = DomainUtil.getCookieDomain();
                if (StringUtils.isNotBlank(cookieDomains)) {
                    for (String domain : cookieDomains.split(";")) {
                        if (StringUtils.isNotBlank(domain)) {
                            Cookie cookie = newCookie(cookieName, old.getValue(), maxAge);
                            cookie.setDomain("." + domain);
                            response.addCookie(cookie);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            response.addCookie(newCookie(cookieName, old.getValue(), maxAge));
            return;
        }
    }

    private static Cookie newCookie(String name, String value, int maxAge) {
        Cookie cookie = new Cookie(name, value);
        cookie.setPath("/");
        cookie.setMaxAge(maxAge);
        cookie.setHttpOnly(true);
        return cookie;
    }
}

/*
 * Finds the caller's language from the request and reads language-specific variants of JSON
 * properties, whose keys carry a suffix such as description_en.
 */
package net.taltevan.isone.base.multilang;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class LangTools {
    public static String getCurLang(HttpServletRequest request) throws Exception {
        // A non-blank curLang request parameter takes priority over the lang cookie; null means
        // neither source gave a language.
        String lang = request.getParameter("curLang");
        if (StringUtils.isNotBlank(lang)){
            return lang;
        }

        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        for (Cookie cookie : cookies) {
            if (cookie.getName().equals("lang")) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /**
     * @param obj
     * @param propName   属性名，比如description
     * @param lang       语言，比如 en   中文可以为 null
     * @return
     */
    public static String getString(JSONObject obj, String propName, String lang) {
        if (StringUtils.isBlank(lang)) {
            return obj.optString(propName);
        }
        // No fallback here: if description_en is absent, optString returns an empty string rather
        // than the plain description.
        return obj.optString(propName + "_" + lang);
    }

    public static String getStringX(JSONObject obj, String propName, String lang) {
        if (StringUtils.isBlank(lang)) {
            return obj.optString(propName);
        }
        String langName = propName + "_" + lang;
        // isNull is true both for a missing key and for a JSON null, so either case falls back to
        // the unsuffixed property.
        if (obj.isNull(langName)) {
            return obj.optString(propName);
        }
        return obj.optString(langName);
    }
}

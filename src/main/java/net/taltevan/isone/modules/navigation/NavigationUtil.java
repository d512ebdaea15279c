/*
 * Checks and prepares navigation records held as JSONObjects. navType is read through one
 * accessor, then either checked against the five type constants of INavigationService or compared
 * between two records. Title fields are turned into a plain title and an HTML display title.
 * NormalNavigationService calls validateNavType before it adds or updates a record, and
 * compareNavType against the stored record before an update, so updateNavigation cannot change a
 * record's navType.
 */
package net.taltevan.isone.modules.navigation;

import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NavigationUtil {

    /**
     * Returns false for a null record or a blank or missing navType. Returns true only for an
     * exact, case-sensitive match with one of the five constants, so "Link" is rejected.
     */
    public static boolean validateNavType(JSONObject jNavigation) throws Exception {
        boolean result = false;
        String navType = getNavType(jNavigation);
        if (StringUtils.isBlank(navType)) {
            return result;
        }
        if (INavigationService.NAV_TYPE_INFO.equals(navType)
                || INavigationService.NAV_TYPE_INFOLIST.equals(navType)
                || INavigationService.NAV_TYPE_LINK.equals(navType)
                || INavigationService.NAV_TYPE_SINGLE_COUPON.equals(navType)
                || INavigationService.NAV_TYPE_SINGLE_GROUPON.equals(navType)) {
            result = true;
        }
        return result;
    }

    /**
     * Two records match only when both navTypes are non-blank and equal, so two records that both
     * lack navType do not match.
     */
    public static boolean compareNavType(JSONObject jNavigationA, JSONObject jNavigationB) throws Exception {
        boolean result = false;
        String navTypeA = getNavType(jNavigationA);
        String navTypeB = getNavType(jNavigationB);
        if (StringUtils.isBlank(navTypeA) || StringUtils.isBlank(navTypeB)) {
            return result;
        }
        if (navTypeA.equals(navTypeB)) {
            result = true;
        }
        return result;
    }

    /**
     * optString gives "" for a missing key, so callers test with isBlank rather than for null;
     * only a null record yields null.
     */
    public static String getNavType(JSONObject jNavigation) throws Exception {
        if (jNavigation == null) {
            return null;
        }
        return jNavigation.optString("navType");
    }

    /**
     * Writes title and htmltitle back onto the same object and returns it; a null input is
     * returned as null. With title "A&B" and color "red", htmltitle becomes <span
     * style='color:red;'>A&amp;B</span>.
     */
    public static JSONObject setTitle(JSONObject jObj) throws Exception {
        if (jObj != null) {
            String htmlTitle = "", title = "", color = "";
            JSONObject jTitle = jObj.optJSONObject("title1");
            if (jTitle != null) {
                title = jTitle.optString("value");
                JSONObject jStyle = jTitle.optJSONObject("style");
                if (jStyle != null) {
                    color = jStyle.optString("color");
                }
            }
            // With no color, htmltitle is the HTML-escaped title. With a color but a blank title,
            // htmltitle stays "".
            if (StringUtils.isBlank(color)) {
                htmlTitle = StringEscapeUtils.escapeHtml(title);
            }
            if (StringUtils.isNotBlank(title) && StringUtils.isNotBlank(color)) {
                StringBuffer buf = new StringBuffer();
                buf.append("<span style='color:");
                // escapeHtml leaves single quotes untouched, so they are replaced with &#39; to
                // keep the color inside the single-quoted style attribute.
                buf.append(StringUtils.replace(StringEscapeUtils.escapeHtml(color), "'", "&#39;"));
                buf.append(";'>");
                buf.append(StringEscapeUtils.escapeHtml(title));
                buf.append("</span>");
                htmlTitle = buf.toString();
            }
            jObj.put("title", title);
            jObj.put("htmltitle", htmlTitle);
        }
        return jObj;
    }

    /**
     * Returns a new Vector in input order holding the same objects, each modified in place; a null
     * or empty list gives an empty Vector.
     */
    public static List<JSONObject> setTitle(List<JSONObject> list) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (list != null && list.size() > 0) {
            for (JSONObject json : list) {
                json = NavigationUtil.setTitle(json);
                result.add(json);
            }
        }
        return result;
    }
}

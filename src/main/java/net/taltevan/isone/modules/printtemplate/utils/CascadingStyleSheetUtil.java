/*
 * Turns a JSON object of style properties into a CSS declaration string and reads a saved print
 * style from a request cookie. getStringValue walks the keys, writes each string value as
 * key:value; and recurses into nested objects and into object elements of arrays.
 */
package net.taltevan.isone.modules.printtemplate.utils;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.modules.user.cookie.CookieService;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CascadingStyleSheetUtil {

	public static String getStringValue(JSONObject jObj) throws JSONException {
		StringBuffer buffer = new StringBuffer();
		// A null or empty object gives null, not an empty string; values that are neither strings,
		// objects nor arrays are skipped.
		if (jObj == null || jObj.length() == 0) {
			return null;
		}
		Iterator it = jObj.keys();
		while (it.hasNext()) {
			String key = (String) it.next();
			Object value = jObj.get(key);
			if (value instanceof String) {
				buffer.append(key).append(":").append(value).append(";");
			} else if (value instanceof JSONObject) {
				buffer.append(StringUtils.defaultString(getStringValue((JSONObject) value)));
				// As soon as a nested object has added any non-blank text, the whole buffer is
				// returned and keys not yet reached are not visited; the array branch below stops
				// the same way.
				if (StringUtils.isNotBlank(buffer.toString())) {
					return buffer.toString();
				}
			} else if (value instanceof JSONArray) {
				JSONArray objArray = (JSONArray) value;
				for (int i = 0; i < objArray.length(); i++) {
					JSONObject subObj = objArray.optJSONObject(i);
					buffer.append(StringUtils.defaultString(getStringValue(subObj)));
					if (StringUtils.isNotBlank(buffer.toString())) {
						return buffer.toString();
					}
				}
			}
		}
		return buffer.toString();
	}

	public static String getExpressPrintCSSFromCookie(HttpServletRequest request, String type) throws Exception {
		// The cookie name is the type with "expressPrintCSS" appended, so type "a" reads cookie
		// "aexpressPrintCSS".
		String cookieName = type + "expressPrintCSS";
		return CookieService.getCookieValueByName(request, cookieName);
	}

}

/*
 * Reads and writes values in a JSONObject tree through dotted paths whose segments may carry one
 * array index, such as items[2].name. setProperty creates missing objects and arrays along the
 * path, while getProperty returns null at the first missing step.
 */
package net.taltevan.isone.commons;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELUtil {
	/**
	 * Matches name[index] with a non-empty name and a decimal index; a segment such as a[1][2]
	 * does not match and is treated as a plain key.
	 */
	static Pattern p = Pattern.compile("([^\\[]+)\\[([0-9]+)\\]",
			0);

	/**
	 * 这里主要是解析各种算式，不过目前只支持了点和[x]
	 * 
	 * @param data
	 * @param elString
	 * @param value
	 * @throws JSONException
	 */
	public static void setProperty(JSONObject data, String elString,
			Object value) throws JSONException {

		// Splitting on dots means a key that itself contains a dot cannot be addressed.
		String[] parts = elString.split("\\.");

		JSONObject jLast = data;
		// For a.b[1].c, segments a and b[1] are walked here, creating a as an object and b as an
		// array holding an object at index 1, then c is set on that object below.
		for (int i = 0; i < parts.length - 1; i++) {
			String part = parts[i];
			// 看看是否是 name[idx] 的下标形式
			Matcher m = p.matcher(part);
			if (m.matches()) {
				int idx = Integer.parseInt(m.group(2));
				String name = m.group(1);
				JSONArray jarr = jLast.optJSONArray(name);
				if (jarr == null) {
					jarr = new JSONArray();
					jLast.put(name, jarr);
				}
				// An index past the array's end makes JSONArray.put pad with nulls up to idx
				// before storing the new object.
				jLast = jarr.optJSONObject(idx);
				if (jLast == null) {
					jLast = new JSONObject();
					jarr.put(idx, jLast);
				}
			} else {
				JSONObject jcurrent = jLast.optJSONObject(part);
				if (jcurrent == null) {
					jcurrent = new JSONObject();
					// An existing non-object value under this key is overwritten by the new empty
					// object.
					jLast.put(part, jcurrent);
				}
				jLast = jcurrent;
			}
		}

		String lastPart = parts[parts.length - 1];
		Matcher m = p.matcher(lastPart);
		if (m.matches()) {
			int idx = Integer.parseInt(m.group(2));
			String name = m.group(1);
			JSONArray jarr = jLast.optJSONArray(name);
			if (jarr == null) {
				jarr = new JSONArray();
				jLast.put(name, jarr);
			}
			// Any earlier value at idx is replaced, and a shorter array is padded with nulls up to
			// idx.
			jarr.put(idx, value);
		} else {
			jLast.put(lastPart, value);
		}
	}

	public static Object getProperty(JSONObject data, String elString)
			throws JSONException {
		String[] parts = elString.split("\\.");

		JSONObject jLast = data;
		for (int i = 0; i < parts.length - 1; i++) {
			String part = parts[i];
			// 看看是否是 name[idx] 的下标形式
			Matcher m = p.matcher(part);
			if (m.matches()) {
				int idx = Integer.parseInt(m.group(2));
				String name = m.group(1);
				JSONArray jarr = jLast.optJSONArray(name);
				if (jarr == null) {
					return null;
				}
				// A missing entry or a non-object at the index both end the walk with null.
				jLast = jarr.optJSONObject(idx);
				if (jLast == null) {
					return null;
				}
			} else {
				JSONObject jcurrent = jLast.optJSONObject(part);
				if (jcurrent == null) {
					return null;
				}
				jLast = jcurrent;
			}
		}

		String lastPart = parts[parts.length - 1];
		Matcher m = p.matcher(lastPart);
		if (m.matches()) {
			int idx = Integer.parseInt(m.group(2));
			String name = m.group(1);
			JSONArray jarr = jLast.optJSONArray(name);
			if (jarr == null) {
				return null;
			}
			// Returns whatever sits at the index, including non-object values; an index out of
			// range gives null.
			return jarr.opt(idx);
		} else {
			return jLast.opt(lastPart);
		}
	}

}

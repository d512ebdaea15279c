/*
 * Stand-in for org.json's JSONArray (the project's org.json is a patched one that no registry serves): only the
 * members the project calls, behaving as the org.json of the code's time.
 */
package org.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JSONArray {

    private final List list = new ArrayList();

    public JSONArray() {
    }

    public JSONArray(String source) {
        JSONObject.Parser p = new JSONObject.Parser(source);
        if (p.next() != '[') {
            throw p.error("A JSONArray text must start with '['");
        }
        p.back();
        list.addAll(((JSONArray) p.value()).list);
    }

    public JSONArray(Collection c) {
        if (c != null) {
            for (Object o : c) {
                list.add(JSONObject.wrap(o));
            }
        }
    }

    public int length() {
        return list.size();
    }

    public Object opt(int index) {
        return index < 0 || index >= list.size() ? null : list.get(index);
    }

    public Object get(int index) {
        Object v = opt(index);
        if (v == null) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        return v;
    }

    public String getString(int index) {
        return get(index).toString();
    }

    public String optString(int index) {
        Object v = opt(index);
        return JSONObject.NULL.equals(v) ? "" : v.toString();
    }

    public int getInt(int index) {
        return JSONObject.toNumber(get(index), "JSONArray[" + index + "]").intValue();
    }

    public int optInt(int index) {
        try {
            return getInt(index);
        } catch (Exception e) {
            return 0;
        }
    }

    public JSONObject getJSONObject(int index) {
        Object v = get(index);
        if (v instanceof JSONObject) {
            return (JSONObject) v;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
    }

    public JSONObject optJSONObject(int index) {
        Object v = opt(index);
        return v instanceof JSONObject ? (JSONObject) v : null;
    }

    public JSONArray getJSONArray(int index) {
        Object v = get(index);
        if (v instanceof JSONArray) {
            return (JSONArray) v;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONArray.");
    }

    public JSONArray optJSONArray(int index) {
        Object v = opt(index);
        return v instanceof JSONArray ? (JSONArray) v : null;
    }

    public JSONArray put(Object value) {
        JSONObject.testValidity(value);
        list.add(JSONObject.wrapContainer(value));
        return this;
    }

    /** Sets the value at index, filling the gap before it with nulls. */
    public JSONArray put(int index, Object value) {
        if (index < 0) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        JSONObject.testValidity(value);
        value = JSONObject.wrapContainer(value);
        if (index < list.size()) {
            list.set(index, value);
        } else {
            while (index > list.size()) {
                list.add(JSONObject.NULL);
            }
            list.add(value);
        }
        return this;
    }

    public Object remove(int index) {
        return index < 0 || index >= list.size() ? null : list.remove(index);
    }

    /**
     * Package-private in this stub, so only org.json classes can call it; in org.json,
     * JSONArray.join is public and callable from any package.
     */
    String join(String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            JSONObject.writeValue(sb, list.get(i));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    void write(StringBuilder sb) {
        sb.append('[').append(join(",")).append(']');
    }
}

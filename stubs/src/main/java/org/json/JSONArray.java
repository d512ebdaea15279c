/*
 * Stand-in for org.json's JSONArray (the project's org.json is a patched one that no registry serves): only the
 * members the project calls, behaving as the org.json of the code's time.
 */
package org.json;

import java.io.IOException;
import java.io.Writer;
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

    public boolean isNull(int index) {
        return JSONObject.NULL.equals(opt(index));
    }

    public String getString(int index) {
        return get(index).toString();
    }

    public String optString(int index) {
        return optString(index, "");
    }

    public String optString(int index, String defaultValue) {
        Object v = opt(index);
        return JSONObject.NULL.equals(v) ? defaultValue : v.toString();
    }

    public boolean getBoolean(int index) {
        return JSONObject.toBoolean(get(index), "JSONArray[" + index + "]");
    }

    public boolean optBoolean(int index) {
        return optBoolean(index, false);
    }

    public boolean optBoolean(int index, boolean defaultValue) {
        try {
            return getBoolean(index);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public double getDouble(int index) {
        return JSONObject.toNumber(get(index), "JSONArray[" + index + "]").doubleValue();
    }

    public double optDouble(int index) {
        return optDouble(index, Double.NaN);
    }

    public double optDouble(int index, double defaultValue) {
        try {
            return getDouble(index);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public int getInt(int index) {
        return JSONObject.toNumber(get(index), "JSONArray[" + index + "]").intValue();
    }

    public int optInt(int index) {
        return optInt(index, 0);
    }

    public int optInt(int index, int defaultValue) {
        try {
            return getInt(index);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public long getLong(int index) {
        return JSONObject.toNumber(get(index), "JSONArray[" + index + "]").longValue();
    }

    public long optLong(int index) {
        return optLong(index, 0);
    }

    public long optLong(int index, long defaultValue) {
        try {
            return getLong(index);
        } catch (Exception e) {
            return defaultValue;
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

    public JSONArray put(boolean value) {
        return put(Boolean.valueOf(value));
    }

    public JSONArray put(int value) {
        return put(Integer.valueOf(value));
    }

    public JSONArray put(long value) {
        return put(Long.valueOf(value));
    }

    public JSONArray put(double value) {
        return put(Double.valueOf(value));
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

    public String join(String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            JSONObject.writeValue(sb, list.get(i), 0, 0);
        }
        return sb.toString();
    }

    public JSONObject toJSONObject(JSONArray names) {
        if (names == null || names.length() == 0 || list.isEmpty()) {
            return null;
        }
        JSONObject o = new JSONObject();
        for (int i = 0; i < names.length(); i++) {
            o.put(names.getString(i), opt(i));
        }
        return o;
    }

    @Override
    public String toString() {
        return '[' + join(",") + ']';
    }

    public String toString(int indentFactor) {
        StringBuilder sb = new StringBuilder();
        write(sb, indentFactor, 0);
        return sb.toString();
    }

    public Writer write(Writer writer) {
        try {
            writer.write(toString());
        } catch (IOException e) {
            throw new JSONException(e);
        }
        return writer;
    }

    void write(StringBuilder sb, int indentFactor, int indent) {
        int n = list.size();
        if (indentFactor <= 0 || n <= 1) {
            sb.append('[');
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                JSONObject.writeValue(sb, list.get(i), indentFactor, indent);
            }
            sb.append(']');
            return;
        }
        int inner = indent + indentFactor;
        sb.append("[\n");
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(",\n");
            }
            JSONObject.pad(sb, inner);
            JSONObject.writeValue(sb, list.get(i), indentFactor, inner);
        }
        sb.append('\n');
        JSONObject.pad(sb, indent);
        sb.append(']');
    }
}

/*
 * Stand-in for org.json's JSONObject. The project calls getObjectMap() (the live map of names to values) and
 * sortedKeys(), which no served org.json has, so this package replaces it: only the members the project calls,
 * behaving as the org.json of the code's time (getString/optString give any value as its string, opt* convert numeric
 * and boolean strings, put(key, null) removes, numbers print without a trailing ".0").
 */
package org.json;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Keeps names and values in insertion order, reads JSON text through the nested Parser and writes
 * compact text through writeValue; where this class behaves differently from org.json, the line
 * where that happens carries a note.
 */
public class JSONObject {

    /** JSON null: equal to null and to itself, prints as "null". */
    private static final class Null {
        @Override
        public boolean equals(Object o) {
            return o == null || o == this;
        }

        @Override
        public int hashCode() {
            return 0;
        }

        @Override
        public String toString() {
            return "null";
        }
    }

    public static final Object NULL = new Null();

    private final Map map = new LinkedHashMap();

    public JSONObject() {
    }

    public JSONObject(String source) {
        Parser p = new Parser(source);
        if (p.next() != '{') {
            throw p.error("A JSONObject text must begin with '{'");
        }
        p.back();
        copy((JSONObject) p.value());
    }

    public JSONObject(Map m) {
        if (m != null) {
            for (Object o : m.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                if (e.getValue() != null) {
                    map.put(String.valueOf(e.getKey()), wrap(e.getValue()));
                }
            }
        }
    }

    /** Takes the values of the bean's public getters (getX / isX) as its names. */
    public JSONObject(Object bean) {
        for (Method m : bean.getClass().getMethods()) {
            String name = m.getName();
            if (!Modifier.isPublic(m.getModifiers()) || Modifier.isStatic(m.getModifiers())
                    || m.getParameterTypes().length != 0 || m.getDeclaringClass() == Object.class) {
                continue;
            }
            String key;
            if (name.startsWith("get") && name.length() > 3 && !name.equals("getClass")) {
                key = name.substring(3);
            } else if (name.startsWith("is") && name.length() > 2) {
                key = name.substring(2);
            } else {
                continue;
            }
            if (!Character.isUpperCase(key.charAt(0))) {
                continue;
            }
            // Only a key written all in capitals keeps its first capital, so a getter named getABc
            // gives the name "aBc". org.json lowercases the first letter only when the second
            // letter is lower case, so it gives "ABc".
            if (key.length() == 1 || !key.toUpperCase().equals(key)) {
                key = Character.toLowerCase(key.charAt(0)) + key.substring(1);
            }
            try {
                Object v = m.invoke(bean);
                if (v != null) {
                    map.put(key, wrap(v));
                }
            } catch (Exception ignore) {
                // a getter that fails leaves its name out
            }
        }
    }

    private void copy(JSONObject other) {
        map.putAll(other.map);
    }

    /** The live map of names to values. */
    public Map getObjectMap() {
        return map;
    }

    // ---- reading

    public Object opt(String key) {
        return key == null ? null : map.get(key);
    }

    public Object get(String key) {
        Object v = opt(key);
        if (v == null) {
            throw new JSONException("JSONObject[" + quote(key) + "] not found.");
        }
        return v;
    }

    public boolean has(String key) {
        return map.containsKey(key);
    }

    public boolean isNull(String key) {
        return NULL.equals(opt(key));
    }

    public String getString(String key) {
        return get(key).toString();
    }

    public String optString(String key) {
        return optString(key, "");
    }

    public String optString(String key, String defaultValue) {
        Object v = opt(key);
        return NULL.equals(v) ? defaultValue : v.toString();
    }

    public boolean getBoolean(String key) {
        return toBoolean(get(key), "JSONObject[" + quote(key) + "]");
    }

    public boolean optBoolean(String key) {
        return optBoolean(key, false);
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        try {
            return getBoolean(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public double getDouble(String key) {
        return toNumber(get(key), "JSONObject[" + quote(key) + "]").doubleValue();
    }

    public double optDouble(String key) {
        return optDouble(key, Double.NaN);
    }

    public double optDouble(String key, double defaultValue) {
        try {
            return getDouble(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public int getInt(String key) {
        return toNumber(get(key), "JSONObject[" + quote(key) + "]").intValue();
    }

    public int optInt(String key) {
        return optInt(key, 0);
    }

    public int optInt(String key, int defaultValue) {
        try {
            return getInt(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public long getLong(String key) {
        return toNumber(get(key), "JSONObject[" + quote(key) + "]").longValue();
    }

    public long optLong(String key) {
        return optLong(key, 0);
    }

    public long optLong(String key, long defaultValue) {
        try {
            return getLong(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public JSONObject getJSONObject(String key) {
        Object v = get(key);
        if (v instanceof JSONObject) {
            return (JSONObject) v;
        }
        throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONObject.");
    }

    public JSONObject optJSONObject(String key) {
        Object v = opt(key);
        return v instanceof JSONObject ? (JSONObject) v : null;
    }

    public JSONArray getJSONArray(String key) {
        Object v = get(key);
        if (v instanceof JSONArray) {
            return (JSONArray) v;
        }
        throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
    }

    public JSONArray optJSONArray(String key) {
        Object v = opt(key);
        return v instanceof JSONArray ? (JSONArray) v : null;
    }

    public int length() {
        return map.size();
    }

    /** The current names, live. */
    public Iterator keys() {
        return map.keySet().iterator();
    }

    public Iterator sortedKeys() {
        return new TreeSet(map.keySet()).iterator();
    }

    public JSONArray names() {
        if (map.isEmpty()) {
            return null;
        }
        JSONArray a = new JSONArray();
        for (Object k : map.keySet()) {
            a.put(k);
        }
        return a;
    }

    /** The values of the given names, in their order. */
    public JSONArray toJSONArray(JSONArray names) {
        if (names == null || names.length() == 0) {
            return null;
        }
        JSONArray a = new JSONArray();
        for (int i = 0; i < names.length(); i++) {
            a.put(opt(names.getString(i)));
        }
        return a;
    }

    public static String[] getNames(JSONObject jo) {
        if (jo == null || jo.length() == 0) {
            return null;
        }
        return (String[]) jo.map.keySet().toArray(new String[0]);
    }

    // ---- writing

    public JSONObject put(String key, Object value) {
        if (key == null) {
            throw new JSONException("Null key.");
        }
        if (value == null) {
            map.remove(key);
        } else {
            testValidity(value);
            // A Map or Collection is stored as a new JSONObject or JSONArray built from it, even
            // when its static type is Object. org.json's put(String, Object) stores the value as
            // given and copies only through its put(String, Map) and put(String, Collection)
            // overloads. Arrays are stored as given in both.
            map.put(key, value.getClass().isArray() ? value : wrapContainer(value));
        }
        return this;
    }

    public JSONObject accumulate(String key, Object value) {
        Object v = opt(key);
        if (v == null) {
            put(key, value instanceof JSONArray ? new JSONArray().put(value) : value);
        } else if (v instanceof JSONArray) {
            ((JSONArray) v).put(value);
        } else {
            put(key, new JSONArray().put(v).put(value));
        }
        return this;
    }

    public JSONObject append(String key, Object value) {
        Object v = opt(key);
        if (v == null) {
            put(key, new JSONArray().put(value));
        } else if (v instanceof JSONArray) {
            ((JSONArray) v).put(value);
        } else {
            throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
        }
        return this;
    }

    public Object remove(String key) {
        return map.remove(key);
    }

    // ---- text

    @Override
    public String toString() {
        // An exception thrown while writing, such as one from a JSONString's toJSONString,
        // propagates out of this method. org.json's toString catches it and returns null.
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    void write(StringBuilder sb) {
        sb.append('{');
        boolean first = true;
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append(quote(e.getKey().toString())).append(':');
            writeValue(sb, e.getValue());
        }
        sb.append('}');
    }

    static void writeValue(StringBuilder sb, Object value) {
        if (value == null || NULL.equals(value)) {
            sb.append("null");
        } else if (value instanceof Number) {
            sb.append(numberToString((Number) value));
        } else if (value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof JSONObject) {
            ((JSONObject) value).write(sb);
        } else if (value instanceof JSONArray) {
            ((JSONArray) value).write(sb);
        } else if (value instanceof JSONString) {
            sb.append(((JSONString) value).toJSONString());
        } else if (value instanceof Map || value instanceof Collection || value.getClass().isArray()) {
            writeValue(sb, wrapContainer(value));
        } else {
            sb.append(quote(value.toString()));
        }
    }

    /** A number's JSON text: a whole double prints without ".0", trailing zeros of a fraction are dropped. */
    public static String numberToString(Number number) {
        if (number == null) {
            throw new JSONException("Null pointer");
        }
        testValidity(number);
        String s = number.toString();
        if (s.indexOf('.') > 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
            while (s.endsWith("0")) {
                s = s.substring(0, s.length() - 1);
            }
            if (s.endsWith(".")) {
                s = s.substring(0, s.length() - 1);
            }
        }
        return s;
    }

    public static String quote(String string) {
        if (string == null || string.length() == 0) {
            return "\"\"";
        }
        StringBuilder sb = new StringBuilder(string.length() + 4);
        sb.append('"');
        char prev = 0;
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            switch (c) {
                case '\\':
                case '"':
                    sb.append('\\').append(c);
                    break;
                case '/':
                    if (prev == '<') {
                        sb.append('\\');
                    }
                    sb.append(c);
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    if (c < ' ' || (c >= '\u0080' && c < '\u00a0') || (c >= '\u2000' && c < '\u2100')) {
                        String hex = Integer.toHexString(c);
                        sb.append("\\u").append("0000", 0, 4 - hex.length()).append(hex);
                    } else {
                        sb.append(c);
                    }
            }
            prev = c;
        }
        return sb.append('"').toString();
    }

    // ---- values

    static void testValidity(Object o) {
        if (o instanceof Double && (((Double) o).isInfinite() || ((Double) o).isNaN())
                || o instanceof Float && (((Float) o).isInfinite() || ((Float) o).isNaN())) {
            throw new JSONException("JSON does not allow non-finite numbers.");
        }
    }

    /** Maps, collections and arrays become JSONObject / JSONArray; other values stay as they are. */
    static Object wrapContainer(Object value) {
        if (value instanceof Map) {
            return new JSONObject((Map) value);
        }
        if (value instanceof Collection) {
            return new JSONArray((Collection) value);
        }
        if (value != null && value.getClass().isArray()) {
            JSONArray a = new JSONArray();
            for (int i = 0, n = Array.getLength(value); i < n; i++) {
                a.put(wrap(Array.get(value, i)));
            }
            return a;
        }
        return value;
    }

    static Object wrap(Object o) {
        if (o == null) {
            return NULL;
        }
        if (o instanceof JSONObject || o instanceof JSONArray || NULL.equals(o) || o instanceof JSONString
                || o instanceof Number || o instanceof Boolean || o instanceof Character || o instanceof String) {
            return o;
        }
        if (o instanceof Map || o instanceof Collection || o.getClass().isArray()) {
            return wrapContainer(o);
        }
        Package p = o.getClass().getPackage();
        if (o.getClass().getClassLoader() == null || p != null && p.getName().startsWith("java.")) {
            return o.toString();
        }
        return new JSONObject(o);
    }

    static boolean toBoolean(Object v, String what) {
        if (Boolean.FALSE.equals(v) || v instanceof String && "false".equalsIgnoreCase((String) v)) {
            return false;
        }
        if (Boolean.TRUE.equals(v) || v instanceof String && "true".equalsIgnoreCase((String) v)) {
            return true;
        }
        throw new JSONException(what + " is not a Boolean.");
    }

    static Number toNumber(Object v, String what) {
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            try {
                return Long.valueOf(s);
            } catch (NumberFormatException e) {
                try {
                    return Double.valueOf(s);
                } catch (NumberFormatException e2) {
                    // falls through
                }
            }
        }
        throw new JSONException(what + " is not a number.");
    }

    /** The value of an unquoted word of JSON text: true, false, null, a number, or the word itself. */
    static Object stringToValue(String s) {
        if (s.equals("")) {
            return s;
        }
        if (s.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        }
        if (s.equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        }
        if (s.equalsIgnoreCase("null")) {
            return NULL;
        }
        char b = s.charAt(0);
        if ((b >= '0' && b <= '9') || b == '.' || b == '-' || b == '+') {
            try {
                if (s.indexOf('.') > -1 || s.indexOf('e') > -1 || s.indexOf('E') > -1) {
                    Double d = Double.valueOf(s);
                    if (!d.isInfinite() && !d.isNaN()) {
                        return d;
                    }
                } else {
                    Long l = Long.valueOf(s);
                    if (l.longValue() == l.intValue()) {
                        return Integer.valueOf(l.intValue());
                    }
                    return l;
                }
            } catch (NumberFormatException ignore) {
                // not a number: the word itself
            }
        }
        return s;
    }

    /** Reads JSON text (strings in double or single quotes, unquoted words as values). */
    static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text == null ? "" : text;
        }

        JSONException error(String message) {
            return new JSONException(message + " at " + pos + " [character " + (pos + 1) + "]");
        }

        /** The next character that is not white space, 0 at the end. */
        char next() {
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c > ' ') {
                    return c;
                }
            }
            pos++;
            return 0;
        }

        void back() {
            pos--;
        }

        Object value() {
            char c = next();
            switch (c) {
                case '"':
                case '\'':
                    return string(c);
                case '{':
                    return object();
                case '[':
                    return array();
                default:
                    back();
            }
            int start = pos;
            // The word runs on over tabs and line breaks and is trimmed only at its ends. So the
            // text [1, a line break, 2] reads as one string element holding all three characters.
            // org.json ends an unquoted word at any control character and rejects that text with
            // "Expected a ',' or ']'".
            while (pos < text.length() && ",:]}/\\\"[{;=#".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String word = text.substring(Math.max(start, 0), Math.min(pos, text.length())).trim();
            if (word.isEmpty()) {
                throw error("Missing value");
            }
            return stringToValue(word);
        }

        private String string(char quote) {
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= text.length()) {
                    throw error("Unterminated string");
                }
                char c = text.charAt(pos++);
                if (c == quote) {
                    return sb.toString();
                }
                if (c == '\n' || c == '\r') {
                    throw error("Unterminated string");
                }
                if (c == '\\') {
                    if (pos >= text.length()) {
                        throw error("Unterminated string");
                    }
                    c = text.charAt(pos++);
                    switch (c) {
                        case 'b':
                            sb.append('\b');
                            break;
                        case 't':
                            sb.append('\t');
                            break;
                        case 'n':
                            sb.append('\n');
                            break;
                        case 'f':
                            sb.append('\f');
                            break;
                        case 'r':
                            sb.append('\r');
                            break;
                        case 'u':
                            try {
                                sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                            } catch (RuntimeException e) {
                                throw error("Illegal escape.");
                            }
                            pos += 4;
                            break;
                        default:
                            // A backslash before any character not handled above yields that
                            // character, so \x gives x. org.json's tokenizer accepts only quote,
                            // apostrophe, backslash and slash here and throws "Illegal escape."
                            // for anything else.
                            sb.append(c);
                    }
                } else {
                    sb.append(c);
                }
            }
        }

        private JSONObject object() {
            JSONObject o = new JSONObject();
            if (next() == '}') {
                return o;
            }
            back();
            while (true) {
                char c = next();
                if (c == 0) {
                    throw error("A JSONObject text must end with '}'");
                }
                back();
                String key = value().toString();
                c = next();
                if (c == '=') {
                    if (pos < text.length() && text.charAt(pos) == '>') {
                        pos++;
                    }
                } else if (c != ':') {
                    throw error("Expected a ':' after a key");
                }
                // A repeated name keeps the last value read for it. org.json's parser puts each
                // name only once and throws a duplicate-key JSONException.
                o.put(key, value());
                c = next();
                if (c == '}') {
                    return o;
                }
                if (c != ',' && c != ';') {
                    throw error("Expected a ',' or '}'");
                }
                if (next() == '}') {
                    return o;
                }
                back();
            }
        }

        private JSONArray array() {
            JSONArray a = new JSONArray();
            if (next() == ']') {
                return a;
            }
            back();
            while (true) {
                if (next() == ',') {
                    back();
                    a.put(NULL);
                } else {
                    back();
                    a.put(value());
                }
                char c = next();
                if (c == ']') {
                    return a;
                }
                if (c != ',' && c != ';') {
                    throw error("Expected a ',' or ']'");
                }
                if (next() == ']') {
                    return a;
                }
                back();
            }
        }
    }
}

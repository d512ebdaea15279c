package net.taltevan.thirdinterface.kaixin.json;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes JSON text to a Writer as the calls come: object/endObject and array/endArray bound
 * values, key names a value inside an object, value writes one. Commas and colons are added here.
 * mode is 'i' before the first value, 'k' in an object expecting a key, 'o' after a key, 'a' in
 * an array and 'd' once the outermost value is done.
 */
public class JSONWriter {
    private static final int MAXDEPTH = 200;

    private boolean comma;
    protected char mode;
    private final char[] stack = new char[MAXDEPTH];
    private int top;
    protected Writer writer;

    public JSONWriter(Writer w) {
        this.comma = false;
        this.mode = 'i';
        this.top = 0;
        this.writer = w;
    }

    private JSONWriter append(String s) throws JSONException {
        if (s == null) {
            throw new JSONException("Null pointer");
        }
        if (this.mode != 'a' && this.mode != 'o' && this.mode != 'i') {
            throw new JSONException("Value out of sequence.");
        }
        try {
            if (this.comma && this.mode == 'a') {
                this.writer.write(',');
            }
            this.writer.write(s);
        } catch (IOException e) {
            throw new JSONException(e.getMessage());
        }
        if (this.mode == 'o') {
            this.mode = 'k';
        } else if (this.mode == 'i') {
            this.mode = 'd';
        }
        this.comma = true;
        return this;
    }

    public JSONWriter array() throws JSONException {
        this.append("[");
        this.push('a');
        return this;
    }

    public JSONWriter endArray() throws JSONException {
        return this.end('a', ']');
    }

    public JSONWriter object() throws JSONException {
        this.append("{");
        this.push('k');
        return this;
    }

    public JSONWriter endObject() throws JSONException {
        return this.end('k', '}');
    }

    private JSONWriter end(char m, char c) throws JSONException {
        if (this.top == 0 || this.stack[this.top - 1] != m || this.mode != m) {
            throw new JSONException(m == 'a' ? "Misplaced endArray." : "Misplaced endObject.");
        }
        this.top -= 1;
        try {
            this.writer.write(c);
        } catch (IOException e) {
            throw new JSONException(e.getMessage());
        }
        this.comma = true;
        if (this.top == 0) {
            this.mode = 'd';
        } else {
            this.mode = this.stack[this.top - 1] == 'a' ? 'a' : 'k';
        }
        return this;
    }

    public JSONWriter key(String s) throws JSONException {
        if (s == null) {
            throw new JSONException("Null key.");
        }
        if (this.mode != 'k') {
            throw new JSONException("Misplaced key.");
        }
        try {
            if (this.comma) {
                this.writer.write(',');
            }
            this.writer.write(org.json.JSONObject.quote(s));
            this.writer.write(':');
        } catch (IOException e) {
            throw new JSONException(e.getMessage());
        }
        this.comma = false;
        this.mode = 'o';
        return this;
    }

    private void push(char c) throws JSONException {
        if (this.top >= MAXDEPTH) {
            throw new JSONException("Nesting too deep.");
        }
        this.stack[this.top] = c;
        this.top += 1;
        this.mode = c;
        this.comma = false;
    }

    public JSONWriter value(boolean b) throws JSONException {
        return this.append(b ? "true" : "false");
    }

    public JSONWriter value(double d) throws JSONException {
        return this.value(Double.valueOf(d));
    }

    public JSONWriter value(long l) throws JSONException {
        return this.append(Long.toString(l));
    }

    public JSONWriter value(Object o) throws JSONException {
        if (o == null || org.json.JSONObject.NULL.equals(o)) {
            return this.append("null");
        }
        if (o instanceof Number) {
            return this.append(org.json.JSONObject.numberToString((Number) o));
        }
        if (o instanceof Boolean || o instanceof org.json.JSONObject || o instanceof org.json.JSONArray) {
            return this.append(o.toString());
        }
        if (o instanceof JSONString) {
            return this.append(((JSONString) o).toJSONString());
        }
        return this.append(org.json.JSONObject.quote(o.toString()));
    }
}

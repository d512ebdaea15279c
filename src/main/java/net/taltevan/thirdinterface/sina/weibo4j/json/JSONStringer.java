package net.taltevan.thirdinterface.sina.weibo4j.json;

import java.io.StringWriter;

/**
 * A JSONStringer is a JSONWriter that produces a string from a JSONStringer.
 *
 *
 * <pre>{@code
 *     String myString = new JSONStringer().object().key("JSON").value("Hello, World!").endObject().toString();
 * }</pre>
 * <p/>
 * which produces the string <tt>{"JSON":"Hello, World!"}</tt>.
 * <p/>
 * The texts produced by the JSONStringer conform to the RFC 4627 syntax rules.
 * No whitespace is added, so the results are ready for transmission or storage.
 * Each instance of JSONStringer can produce only one string.
 */
public class JSONStringer extends JSONWriter {
    /**
     * Make a fresh JSONStringer. It can be used to build one JSON text.
     */
    public JSONStringer() {
        // The StringWriter is the buffer that toString later reads back through the inherited
        // writer field.
        super(new StringWriter());
    }

    /**
     * Return the JSON text. This method is used to obtain the product of the
     * JSONStringer instance. It will return <code>null</code> if there was a
     * problem in the construction of the JSON text (such as the calls to
     * <code>array</code> were not properly balanced with calls to
     * <code>endArray</code>.
     *
     * @return The JSON text.
     */
    @Override
    public String toString() {
        // Only mode 'd' returns the text; in any other mode the build counts as unfinished, so
        // callers get null rather than a partial string.
        return mode == 'd' ? writer.toString() : null;
    }
}

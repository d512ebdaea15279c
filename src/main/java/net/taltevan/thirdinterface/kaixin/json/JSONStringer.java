package net.taltevan.thirdinterface.kaixin.json;

import java.io.StringWriter;

/**
 * JSONStringer produces JSON text into an in-memory buffer.
 */
public class JSONStringer extends JSONWriter {
    /**
     * Make a fresh JSONStringer backed by a new StringWriter.
     */
    public JSONStringer() {
        super(new StringWriter());
    }

    /**
     * Return the JSON text. It will return <code>null</code> unless the
     * writer is in the done state.
     * @return The JSON text.
     */
    @Override
    public String toString() {
        // Until the writer reaches the done state 'd', this returns null rather than partial text.
        return this.mode == 'd' ? this.writer.toString() : null;
    }
}

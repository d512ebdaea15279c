package net.taltevan.thirdinterface.kaixin.json;

/**
 * Thrown when JSON text cannot be read or written.
 */
public class JSONException extends org.json.JSONException {
    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }
}

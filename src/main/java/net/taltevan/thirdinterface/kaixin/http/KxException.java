/*
 * Checked exception for the HTTP client, holding an optional status code as well as a message or
 * cause.
 */
package net.taltevan.thirdinterface.kaixin.http;

import net.taltevan.thirdinterface.kaixin.json.JSONException;
import net.taltevan.thirdinterface.kaixin.json.JSONObject;

public class KxException extends Exception {
    private static final long serialVersionUID = -2623309261327598087L;
    /**
     * -1 means no status code was given; only the constructors taking a statusCode argument change
     * it.
     */
    private int statusCode = -1;

    public KxException(String msg) {
        super(msg);
    }

    public KxException(Exception cause) {
        super(cause);
    }

    public KxException(String msg, int statusCode) {
        super(msg);
        this.statusCode = statusCode;
    }

    public KxException(String msg, Exception cause) {
        super(msg, cause);
    }

    public KxException(String msg, Exception cause, int statusCode) {
        super(msg, cause);
        this.statusCode = statusCode;
    }

    public KxException(JSONObject json) throws JSONException {
        // The message is built from the error and error_code fields; if either is missing, the
        // lookup throws JSONException before any exception is created.
        super("error:" + json.getString("error") + " error_code:" + json.getInt("error_code"));

    }


    public int getStatusCode() {
        return statusCode;
    }


}

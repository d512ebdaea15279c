package net.taltevan.thirdinterface.kaixin.http;

/**
 * The status code and body text of one reply.
 */
public class Response {
    private final int statusCode;
    private final String body;

    public Response(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String asString() {
        return body;
    }
}

package net.taltevan.thirdinterface.kaixin.http;

/**
 * The body text of one reply.
 */
public class Response {
    private final String body;

    public Response(String body) {
        this.body = body;
    }

    public String asString() {
        return body;
    }
}

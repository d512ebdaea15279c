package net.taltevan.thirdinterface.sina.weibo4j.http;

/**
 * The Weibo client's connection settings: the OAuth2 access token sent with each request.
 */
public class HttpClient {
    private String token;

    public void setToken(String token) {
        this.token = token;
    }
}

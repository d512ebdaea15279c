/*
 * Holds one HttpClient shared by every Weibo instance, so calling setToken on any instance stores
 * the OAuth2 token for all of them.
 */
package net.taltevan.thirdinterface.sina.weibo4j;

import java.io.Serializable;

import net.taltevan.thirdinterface.sina.weibo4j.http.HttpClient;

public class Weibo implements Serializable {
    private static final long serialVersionUID = 4282616848978535016L;

    public static HttpClient client = new HttpClient();

    /**
     * 设置授权token 授权之后设置保存
     *
     * @param token  Oauth2
     */
    public void setToken(String token) {
        client.setToken(token);
    }

}

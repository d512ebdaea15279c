/*
 * Static helpers for a remote JSON service. getOAuthObject fetches a URL and parses the body as a
 * JSON object. get adds the access token to the caller's parameters and sends an HTTP GET.
 * parseForUsersMe wraps a response as a User.
 */
package net.taltevan.thirdinterface.kaixin;

import java.util.ArrayList;

import net.taltevan.thirdinterface.kaixin.http.HttpClient;
import net.taltevan.thirdinterface.kaixin.http.KxException;
import net.taltevan.thirdinterface.kaixin.http.PostParameter;
import net.taltevan.thirdinterface.kaixin.http.Response;
import net.taltevan.thirdinterface.kaixin.json.JSONException;
import net.taltevan.thirdinterface.qqlogin.utils.HttpClientUtils;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class KaixinLoginUtil {


    public static JSONObject getOAuthObject(String postUrl) throws Exception {
        JSONObject response = null;
        DefaultHttpClient httpclient = HttpClientUtils.getHttpClient();

        // The body is decoded as UTF-8; a body that is not a JSON object makes the JSONObject
        // constructor throw.
        String oAuthObject = HttpClientUtils.getHtml(httpclient, postUrl, "UTF-8");
        response = new JSONObject(oAuthObject);


        return response;
    }

    public static Response get(String URL, ArrayList<PostParameter> params, String access_token) throws KxException {
        HttpClient http = new HttpClient();
        // This changes the caller's list, so reusing one list for a second call adds a second
        // access_token parameter.
        params.add(new PostParameter("access_token", access_token));
        return http.get(URL, params.toArray(new PostParameter[params.size()]));
    }

    public static User parseForUsersMe(Response response) throws KxException, JSONException {
        return new User(response);
    }
}

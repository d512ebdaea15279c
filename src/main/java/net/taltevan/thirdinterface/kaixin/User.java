package net.taltevan.thirdinterface.kaixin;

import net.taltevan.thirdinterface.kaixin.http.KxException;
import net.taltevan.thirdinterface.kaixin.http.Response;
import net.taltevan.thirdinterface.kaixin.json.JSONException;
import net.taltevan.thirdinterface.kaixin.json.JSONObject;

/**
 * A Kaixin user, read from the JSON body of a users/me reply.
 */
public class User {
    private final JSONObject json;

    public User(Response res) throws KxException, JSONException {
        try {
            this.json = new JSONObject(res.asString());
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }
}

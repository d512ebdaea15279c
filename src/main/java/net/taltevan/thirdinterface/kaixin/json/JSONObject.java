package net.taltevan.thirdinterface.kaixin.json;

/**
 * The Kaixin client's JSON object: org.json's, under this package's name.
 */
public class JSONObject extends org.json.JSONObject {

    public JSONObject(String source) throws JSONException {
        super(source);
    }
}

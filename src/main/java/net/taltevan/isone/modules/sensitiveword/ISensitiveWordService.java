/*
 * Contract for saving and loading the sensitive-word list as one JSON object.
 */
package net.taltevan.isone.modules.sensitiveword;

import org.json.JSONObject;

public interface ISensitiveWordService {

    public void saveSensitiveWord(JSONObject sensitiveWord) throws Exception;

    public JSONObject getSensitiveWord() throws Exception;

}

package net.taltevan.isone.modules.sms;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class SmsUtil {

    /**
     * Splits a message into the parts a provider sends, by the interface's "msgLimit" (characters
     * per message) and "splitMsg" settings. Blank content gives no parts. Without a limit, or
     * within it, the content is one part. Over the limit it is cut into parts of msgLimit
     * characters when splitMsg is "true" or "1"; otherwise no part is sent, which the providers
     * report as content over the limit.
     */
    public static String[] getContents(String content, JSONObject params) throws Exception {
        if (StringUtils.isBlank(content)) {
            return new String[0];
        }
        int msgLimit = params.optInt("msgLimit");
        if (msgLimit <= 0 || content.length() <= msgLimit) {
            return new String[] { content };
        }
        String splitMsg = params.optString("splitMsg");
        if (!"true".equalsIgnoreCase(splitMsg) && !"1".equals(splitMsg)) {
            return new String[0];
        }
        List<String> parts = new ArrayList<String>();
        for (int i = 0; i < content.length(); i += msgLimit) {
            parts.add(content.substring(i, Math.min(content.length(), i + msgLimit)));
        }
        return parts.toArray(new String[parts.size()]);
    }
}

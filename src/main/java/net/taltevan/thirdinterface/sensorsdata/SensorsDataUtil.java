package net.taltevan.thirdinterface.sensorsdata;

import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Sends user events and profiles to the Sensors Analytics server whose address is the system
 * argument sensorsDataServerUrl. Each call posts one JSON record and answers {state, msg}: "ok"
 * when the server took it, "err" with the reason otherwise.
 */
public class SensorsDataUtil {

    public static JSONObject track(String distinctId, String eventName, JSONObject jProperties) throws Exception {
        JSONObject jRecord = newRecord("track", distinctId, jProperties);
        jRecord.put("event", eventName);
        return send(jRecord);
    }

    /**
     * Links the id a visitor had before signing up (originalId) to the new user id.
     */
    public static JSONObject trackSignUp(String distinctId, String originalId, JSONObject jProperties) throws Exception {
        JSONObject jRecord = newRecord("track_signup", distinctId, jProperties);
        jRecord.put("event", "$SignUp");
        jRecord.put("original_id", originalId);
        return send(jRecord);
    }

    public static JSONObject profileSet(String distinctId, JSONObject jProfiles) throws Exception {
        return send(newRecord("profile_set", distinctId, jProfiles));
    }

    private static JSONObject newRecord(String type, String distinctId, JSONObject jProperties) throws Exception {
        JSONObject jRecord = new JSONObject();
        jRecord.put("type", type);
        jRecord.put("distinct_id", distinctId);
        jRecord.put("time", System.currentTimeMillis());
        jRecord.put("properties", jProperties == null ? new JSONObject() : jProperties);
        return jRecord;
    }

    private static JSONObject send(JSONObject jRecord) throws Exception {
        JSONObject jResult = new JSONObject();
        if (StringUtils.isBlank(jRecord.optString("distinct_id"))) {
            jResult.put("state", "err");
            jResult.put("msg", "distinct_id为空");
            return jResult;
        }
        String url = SysArgumentUtil.getSysArgumentStringValue("head_merchant", "col_sysargument", "sensorsDataServerUrl");
        if (StringUtils.isBlank(url)) {
            jResult.put("state", "err");
            jResult.put("msg", "没有配置sensorsDataServerUrl");
            return jResult;
        }
        JSONObject jHeaders = new JSONObject();
        jHeaders.put("Content-Type", "application/json;charset=UTF-8");
        try {
            String reply = HttpUtil.postRaw(url, jRecord.toString(), jHeaders);
            jResult.put("state", "ok");
            jResult.put("msg", reply);
        } catch (Exception e) {
            jResult.put("state", "err");
            jResult.put("msg", e.getMessage());
        }
        return jResult;
    }
}

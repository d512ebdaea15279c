/*
 * Sends one SMS at a time by posting JSON to a configured HTTP service, with the account
 * credentials carried in the query string. initInterfaceParams must run first, because send reads
 * the stored configuration on every call. sendGroup loops over send. Outcomes come back as integer
 * codes, which sendStatus turns into Chinese text, and error details are written into the caller's
 * message object.
 */
package net.taltevan.isone.modules.sms.impl;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.modules.sms.ISmsInterface;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class WjESBSmsService implements ISmsInterface {
    /**
     * Configuration stored by initInterfaceParams; send dereferences it, so it must be set before
     * the first send.
     */
    private JSONObject jParams;

    @Override
    public void initInterfaceParams(JSONObject jparams) throws Exception {
        jParams = jparams;
    }

    @Override
    public int send(JSONObject jMsg) throws Exception {
        String serviceUrl = jParams.optString("serviceUrl");
        String ESB_SERVICE_ID = jParams.optString("ESB_SERVICE_ID");
        String ESB_SID = jParams.optString("ESB_SID");
        String ESB_USER = jParams.optString("ESB_USER");
        String ESB_PWD = jParams.optString("ESB_PWD");
        String smsInterfaceId = jParams.optString("id");

        // All five connection values are required. If any is blank, send returns -1 before
        // touching jMsg or the network. The id value is optional.
        if (StringUtils.isBlank(serviceUrl) || StringUtils.isBlank(ESB_SERVICE_ID)
                || StringUtils.isBlank(ESB_SID) || StringUtils.isBlank(ESB_USER) || StringUtils.isBlank(ESB_PWD)
                ) {
            return -1;
        }
        // Tags the caller's message with the interface id even when the send later fails.
        jMsg.put("smsInterfaceId", smsInterfaceId);
        String mobile = jMsg.optString("phone");
        String content = jMsg.optString("message");

        // Only the user name and password are URL-encoded; the service id and sid are appended as
        // they are.
        String postUrl = serviceUrl + "?serv_id=" + ESB_SERVICE_ID + "&sid=" + ESB_SID + "&u_name=" + URLEncoder.encode(ESB_USER, "UTF-8") + "&u_pwd=" + URLEncoder.encode(ESB_PWD, "UTF-8");
        try {
            JSONObject jReqData = new JSONObject();
            jReqData.put("mobiles", mobile);
            jReqData.put("content", content);

            HttpPost httpPost = new HttpPost(postUrl);
            ContentType contentType = ContentType.create("application/json", "UTF-8");
            StringEntity data = new StringEntity(jReqData.toString(), contentType);
            httpPost.setEntity(data);

            String responseData = HttpUtil.doPost(httpPost);

            // A blank reply and a resultCode other than "S" both return -3, with an errorObject
            // whose state is sendBack. Any exception, including a reply that is not valid JSON,
            // returns -2 instead.
            if (StringUtils.isBlank(responseData)) {
                JSONObject jError = new JSONObject();
                jError.put("state", "sendBack");
                jError.put("message", "返回报文为空");
                jMsg.put("errorObject", jError);

                return -3;
            }
            JSONObject jResponseData = new JSONObject(responseData);
            if (!StringUtils.equals("S", jResponseData.optString("resultCode"))) {
                JSONObject jError = new JSONObject();
                jError.put("state", "sendBack");
                jError.put("message", jResponseData.optString("resultMsg"));
                jMsg.put("errorObject", jError);
                return -3;
            }
            // On success the resultData object, if present, is stored on the caller's message as
            // msgIds.
            jMsg.put("msgIds", jResponseData.optJSONObject("resultData"));
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
    }

    @Override
    public boolean sendGroup(JSONArray jMsgs) throws Exception {
        // Returns true for any non-null array whatever each send returns; null entries are
        // skipped.
        if (jMsgs != null) {
            for (int i = 0; i < jMsgs.length(); i++) {
                JSONObject jsonObject = jMsgs.optJSONObject(i);
                if (jsonObject != null) {
                    send(jsonObject);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public long money() throws Exception {
        // No balance query is made; the result is always 0.
        return 0;
    }

    @Override
    public String sendStatus(int i) {
        // Covers the four codes send returns (0, -1, -2, -3); any other code keeps the default
        // unknown-error text.
        String msg = "未知错误";
        switch (i) {
            case 0:
                msg = " 发送成功";
                break;
            case -1:
                msg = " 参数不能为空";
                break;
            case -2:
                msg = " 发送短信异常";
                break;
            case -3:
                msg = " 发送短信失败";
                break;
            default:
                break;
        }
        return msg;
    }

    @Override
    public List<Map> getSms() {
        return null;
    }
}

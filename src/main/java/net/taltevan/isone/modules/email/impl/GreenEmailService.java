/*
 * Sends a message through the MailClient SDK instead of SMTP: the remote account id, salt and send
 * URL come from initInterfaceParams, and send maps the request onto the SDK's request fields. The
 * SDK response decides the status text, and any exception is rethrown with its message attached.
 */
package net.taltevan.isone.modules.email.impl;

import com.greenmail.sdk.MailClient;
import com.greenmail.sdk.SdkResp;

import java.util.HashMap;
import java.util.Map;

import net.taltevan.isone.modules.email.EmailUtil;
import net.taltevan.isone.modules.email.ISendEmail;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class GreenEmailService implements ISendEmail {

    private String remoteUserId;    //绿邮用户名。
    private String salt;      //绿邮salt值。
    private String sendUrl;   //绿邮发送邮件接口。



    public void initInterfaceParams(JSONObject jparams) throws Exception {
        remoteUserId = jparams.optString("remoteUserId");
        salt = jparams.optString("salt");
        sendUrl = jparams.optString("sendUrl");
    }

    public JSONObject send(JSONObject jMail) throws Exception {
        JSONObject jo = new JSONObject();

        try {
            MailClient client = new MailClient(salt, remoteUserId);

            Map<String, String> map = new HashMap<String, String>();

            // The subject field carries the remote template id, not a literal subject.
            String template_id = jMail.optString("subject");
            map.put("template_id", template_id);
            String to = StringUtils.trim(jMail.optString("toEmail"));
            map.put("to_addresses", to);
            String body = "";
            if (jMail.isNull("bodyUrl")) {
                body = jMail.getString("body");
            } else {
                body = EmailUtil.getUrlContent(jMail.getString("bodyUrl")).trim();
            }
            // The body is passed as tag 1, named body, for the template to fill in.
            map.put("tag_name_1", "body");
            map.put("tag_body_1", body);

            SdkResp resp = client.sendRequest(sendUrl, map);
            //resp中含有status和message
            if (resp.isSuccess()) {
                jo.put("status", "发送成功");
            } else {
                // A rejected request is not an exception; the SDK's message is appended to the
                // failure status.
                jo.put("status", "发送失败,失败原因:" + resp.getMessage());
            }

            return jo;
        } catch (Exception e) {
            // Any failure, including a missing body, surfaces here with only the cause's message.
            throw new Exception("邮件系统出错，原因:" + e.getMessage());
        }
    }

    public String sendStatus(JSONObject jStatus) {
        String status = jStatus.optString("status");
        if (status != null && !"".equals(status.trim())) {
            return status;
        } else {
            return "发送失败";
        }
    }

}

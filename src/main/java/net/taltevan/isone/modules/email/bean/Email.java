package net.taltevan.isone.modules.email.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A mail for the email send queue; toJSON gives the record that IEmailService.sendEmailQue takes.
 * The senders read the body from "bodyUrl" when it is present, else from "body".
 */
public class Email {
    private String toEmail;
    private String subject;
    private String body;
    private String bodyUrl;
    private String loginId;
    private String type;
    private int retry;

    public void setToEmail(String toEmail) {
        this.toEmail = toEmail;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setBodyUrl(String bodyUrl) {
        this.bodyUrl = bodyUrl;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }

    /**
     * Fields left unset are not written, so an absent bodyUrl stays null for the senders.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jMail = new JSONObject();
        putIfSet(jMail, "toEmail", toEmail);
        putIfSet(jMail, "subject", subject);
        putIfSet(jMail, "body", body);
        putIfSet(jMail, "bodyUrl", bodyUrl);
        putIfSet(jMail, "loginId", loginId);
        putIfSet(jMail, "type", type);
        jMail.put("retry", retry);
        return jMail;
    }

    private static void putIfSet(JSONObject jObj, String key, String value) throws JSONException {
        if (value != null) {
            jObj.put(key, value);
        }
    }
}

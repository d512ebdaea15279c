/*
 * Collects the fields of one queued text message through setters and turns them into a JSON
 * object. It has no getters, so toJSON is the only way the values leave the object.
 */
package net.taltevan.isone.modules.sms.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message for the SMS send queue; toJSON gives the record that ISmsService.sendSmsQue takes.
 */
public class SmsBean {
    private String phone;
    private String message;
    private String loginId;
    private String smsType;
    private String merchantId;
    private String noticeId;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public void setSmsType(String smsType) {
        this.smsType = smsType;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    /**
     * Only the fields that were set are written.
     */
    public JSONObject toJSON() throws JSONException {
        // A new object is built on every call, so each call gives a separate record holding the
        // field values of that moment.
        JSONObject jMsg = new JSONObject();
        putIfSet(jMsg, "phone", phone);
        putIfSet(jMsg, "message", message);
        putIfSet(jMsg, "loginId", loginId);
        putIfSet(jMsg, "smsType", smsType);
        putIfSet(jMsg, "merchantId", merchantId);
        putIfSet(jMsg, "noticeId", noticeId);
        return jMsg;
    }

    /**
     * Only null is skipped: an empty or blank string counts as set and is written under its key.
     * Setting a field back to null removes its key from later records.
     */
    private static void putIfSet(JSONObject jObj, String key, String value) throws JSONException {
        if (value != null) {
            jObj.put(key, value);
        }
    }
}

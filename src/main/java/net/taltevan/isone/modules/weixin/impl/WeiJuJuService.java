/*
 * Sends a template notification to a configured HTTP interface and signs each request with an MD5
 * of the configured accessKey followed by the send time. initInterfaceParams must store the
 * parameters before send is called. send validates them and the message with check, then builds
 * the post body, filling its content rows from the template's content array through
 * getWeiXinContent. It posts to interfaceUrl, or to esbUrl when isEsb is "Y" and esbUrl is set. A
 * reply ret of "0" gives state ok, and any other ret becomes the state itself.
 */
package net.taltevan.isone.modules.weixin.impl;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.modules.noticeTrigger.NoticeTemplateUtil;
import net.taltevan.isone.modules.weixin.IWeiXinInterface;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WeiJuJuService implements IWeiXinInterface {

    /**
     * Configuration read by check, send and getAccessKey. It stays null until initInterfaceParams
     * runs, and check reports that as an error.
     */
    private JSONObject jParams;



    @Override
    public void initInterfaceParams(JSONObject jParams) throws Exception {
        this.jParams = jParams;
    }

    @Override
    public JSONObject send(JSONObject jMsg) throws Exception {


        // Validation comes first, so the lines below can rely on jParams, openId, template, label,
        // wxUniqueId, accessKey and interfaceUrl being non-blank.
        JSONObject jCheckResult = check(jMsg);
        if (StringUtils.equals(jCheckResult.optString("state"), "err")) {
            return jCheckResult;
        }


        String wxUniqueId = jParams.optString("wxUniqueId");
        String interfaceUrl = jParams.optString("interfaceUrl");
        String esbUrl =  jParams.optString("esbUrl");
        String isEsb =  jParams.optString("isEsb");

        // Both conditions must hold: isEsb "Y" with a blank esbUrl keeps interfaceUrl.
        if (StringUtils.isNotBlank(esbUrl) && StringUtils.equals(isEsb,"Y")){
            interfaceUrl = esbUrl;
        }

        JSONObject jLabel = jMsg.optJSONObject("label");
        JSONObject jTemplate = jMsg.optJSONObject("template");
        String callbackUrl = jTemplate.optString("callbackUrl");
        // Placeholders in callbackUrl are replaced from the label values only when there are
        // labels and a non-blank URL.
        if (jLabel != null && jLabel.length() > 0 && StringUtils.isNotBlank(callbackUrl)) {
            callbackUrl = NoticeTemplateUtil.replaceCallbackUrl(callbackUrl, jLabel);
        }
        // One time string is both signed by getAccessKey and posted, so the two always match.
        String time = DateUtil.getStringDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        String accessKey = getAccessKey(time);

        JSONObject jPostData = new JSONObject();
        jPostData.put("wxUniqueId", wxUniqueId);
        jPostData.put("templateId", jTemplate.optString("templateId"));
        jPostData.put("toUser", jMsg.optString("openId"));
        jPostData.put("accessKey", accessKey);
        jPostData.put("url", callbackUrl);
        jPostData.put("time", time);

        jPostData.put("content", getWeiXinContent(jTemplate, jLabel));

        // The caller's jMsg is changed in place: it keeps the posted content as JSON text and
        // loses its template and label objects.
        jMsg.put("content", jPostData.optString("content"));
        jMsg.remove("template");
        jMsg.remove("label");


        JSONObject sendResult = new JSONObject();
        // The state starts as err, so an empty reply or an exception leaves err with only msg set.
        sendResult.put("state", "err");

        try {
            String result = HttpUtil.postEx(interfaceUrl, jPostData);
            if (StringUtils.isNotBlank(result)) {
                JSONObject ret = new JSONObject(result);
                if (StringUtils.equals(ret.optString("ret"), "0")) {
                    sendResult.put("state", "ok");
                    sendResult.put("msg", "发送成功");
                } else {
                    // A non-zero ret becomes the state. For example, ret "7" gives state "7",
                    // which sendStatus treats as a failure because it is not "ok".
                    sendResult.put("state", ret.optString("ret"));
                    sendResult.put("msg", ret.optString("msg"));
                }
            } else {
                sendResult.put("msg", "发送失败，返回数据为空");
            }
        } catch (Exception e) {
            // Exceptions from the post or from parsing the reply are caught and reported in msg,
            // so send returns a result here instead of throwing.
            e.printStackTrace();
            sendResult.put("msg", "出现异常：" + e.getMessage());
        }


        return sendResult;
    }


    /**
     * Returns state ok only when every required value is non-blank. Otherwise it returns err with
     * a msg for the first blank value, in the order shown. template and label are tested as text,
     * so an empty object "{}" still passes.
     */
    private JSONObject check(JSONObject jMsg) throws Exception {
        JSONObject jResult = new JSONObject();
        jResult.put("state", "err");
        if (jParams == null) {
            jResult.put("msg", "接口参数不能为空");
            return jResult;
        }

        if (jMsg == null) {
            jResult.put("msg", "发送信息对像不能为空");
            return jResult;
        }

        if (StringUtils.isBlank(jMsg.optString("openId"))) {
            jResult.put("msg", "微信OpenId不能为空");
            return jResult;
        }
        if (StringUtils.isBlank(jMsg.optString("template"))) {
            jResult.put("msg", "模板[template]不能为空");
            return jResult;
        }
        if (StringUtils.isBlank(jMsg.optString("label"))) {
            jResult.put("msg", "发送内容[label]不能为空");
            return jResult;
        }

        if (StringUtils.isBlank(jParams.optString("wxUniqueId"))) {
            jResult.put("msg", "接口参数[wxUniqueId]不能为空");
            return jResult;
        }
        if (StringUtils.isBlank(jParams.optString("accessKey"))) {
            jResult.put("msg", "接口参数[accessKey]不能为空");
            return jResult;
        }
        if (StringUtils.isBlank(jParams.optString("interfaceUrl"))) {
            jResult.put("msg", "接口参数[interfaceUrl]不能为空");
            return jResult;
        }

        jResult.put("state", "ok");

        return jResult;
    }


    /**
     * MD5 hex (32 chars) of the configured accessKey followed by the given time, the same
     * "yyyy-MM-dd HH:mm:ss" text that is posted as the time field.
     */
    private String getAccessKey(String time) throws Exception {
        String accessKey = jParams.optString("accessKey");
        String str = accessKey + time;
        return DigestUtils.md5Hex(str);
    }


    @Override
    public String sendStatus(JSONObject jStatus) {
        // Any state other than "ok", including a ret code that send copied into state, returns the
        // stored msg.
        String state = jStatus.optString("state");
        if (StringUtils.equals(state, "ok")) {
            return "发送成功";
        } else {
            return jStatus.optString("msg");
        }
    }


    @Override
    public JSONArray getWeiXinContent(JSONObject jTemplate, JSONObject jLabel) throws Exception {
        // Returns null when either argument is null. It returns an empty array when the template
        // content is blank or parses to no rows. Otherwise it returns one name/value/color object
        // per row that has a non-blank wxKey.
        if (jTemplate != null && jLabel != null) {
            JSONArray jContent = new JSONArray();
            String contentStr = jTemplate.optString("content");
            if (StringUtils.isBlank(contentStr)) return jContent;
            // The template's content is JSON text parsed here, and malformed text throws to the
            // caller.
            JSONArray templateContent = new JSONArray(contentStr);
            if (templateContent.length() == 0) return jContent;
            for (int i = 0; i < templateContent.length(); i++) {
                JSONObject content = templateContent.optJSONObject(i);
                String wxKey = content.optString("wxKey");
                if (StringUtils.isBlank(wxKey)) continue;
                String color = content.optString("color");
                // A blank color, or the literal text null, becomes an empty string.
                if (StringUtils.equals(color, "null") || StringUtils.isBlank(color)) color = "";
                String val = NoticeTemplateUtil.getWeiXinTemplateValue(content.optString("value"), jLabel);
                JSONObject value = new JSONObject();
                value.put("name", content.optString("wxKey"));
                value.put("value", val);
                value.put("color", color);

                jContent.put(value);
            }

            return jContent;
        }
        return null;
    }


}

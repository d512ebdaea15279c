/*
 * Sends a template message by posting JSON to msg_interface_url with an access token in the query
 * string. The token is obtained from access_token_url using appId and appSecret. send first calls
 * getAccessToken, and only then validates the message with checkMsg. It builds template_id, url,
 * touser and data, and reports errcode "0" as state ok and any other errcode as the state. The
 * passed message is rewritten in place: it gains the posted data as content and loses template and
 * label.
 */
package net.taltevan.isone.modules.weixin.impl;

import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.modules.noticeTrigger.NoticeTemplateUtil;
import net.taltevan.isone.modules.weixin.IWeiXinInterface;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls the WeChat template-message API directly. The access token and its expiry are static and
 * shared by every instance in the JVM, but are reused only for the appId they were fetched for.
 */
public class WeiXinNativeService implements IWeiXinInterface {

    /**
     * Configuration set by initInterfaceParams and read by send, checkMsg and getAccessToken.
     */
    private JSONObject jParams;

    /**
     * An empty token with expiry 0 is always stale, so the first call in the JVM fetches a token.
     */
    private static String ACCESS_TOKEN = "";
    private static long ACCESS_TOKEN_EXPIRE_TIME = 0l;
    /**
     * Records which appId the cached token belongs to. Instances configured with different appIds
     * replace each other's token.
     */
    private static String ACCESS_TOKEN_APP_ID = "";



    @Override
    public void initInterfaceParams(JSONObject jParams) throws Exception {
        this.jParams = jParams;
    }

    @Override
    public JSONObject send(JSONObject jMsg) throws Exception {

        // send passes false, so a still-valid cached token is reused. A token failure returns that
        // err result before the message is checked.
        JSONObject result = getAccessToken(false);
        if (StringUtils.equals(result.optString("state"), "ok")) {
            String accessToken = result.optString("access_token");

            JSONObject jCheckResult = checkMsg(jMsg);
            if (StringUtils.equals(jCheckResult.optString("state"), "err")) {
                return jCheckResult;
            }

            JSONObject jLabel = jMsg.optJSONObject("label");
            JSONObject jTemplate = jMsg.optJSONObject("template");
            String callbackUrl = jTemplate.optString("callbackUrl");
            if (jLabel != null && jLabel.length() > 0 && StringUtils.isNotBlank(callbackUrl)) {
                callbackUrl = NoticeTemplateUtil.replaceCallbackUrl(callbackUrl, jLabel);
            }
            String templateId = jTemplate.optString("templateId");
            String openId = jMsg.optString("openId");
            JSONObject postData = new JSONObject();
            String interfaceUrl = jParams.optString("msg_interface_url");
            // The token travels in the URL query, not in the body.
            interfaceUrl = interfaceUrl + "?access_token=" + accessToken;

            postData.put("template_id", templateId);
            postData.put("url", callbackUrl);
            postData.put("touser", openId);
            // data is a JSON object keyed by wxKey, as built by getWeiXinContent below.
            postData.put("data", getWeiXinContent(jTemplate, jLabel));


            // optString on an object value yields its JSON text, so jMsg's content holds the
            // serialized data object.
            jMsg.put("content", postData.optString("data"));
            jMsg.remove("template");
            jMsg.remove("label");


            JSONObject sendResult = new JSONObject();
            sendResult.put("state", "err");

            try {
                // The body is sent as a raw JSON string through soapPost.
                String ret = HttpUtil.soapPost(interfaceUrl, postData.toString());
                if (StringUtils.isNotBlank(ret)) {
                    JSONObject jResult = new JSONObject(ret);
                    // Only errcode "0" counts as success. Any other code, for example "40001", is
                    // copied into state and errmsg into msg.
                    if (StringUtils.equals(jResult.optString("errcode"), "0")) {
                        sendResult.put("state", "ok");
                        sendResult.put("msg", "发送成功");
                    } else {
                        sendResult.put("state", jResult.optString("errcode"));
                        sendResult.put("msg", jResult.optString("errmsg"));
                    }
                } else {
                    sendResult.put("msg", "发送失败，返回数据为空");
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendResult.put("msg", "出现异常：" + e.getMessage());
            }

            return sendResult;
        } else {
            return result;
        }
    }


    /**
     * Returns ok only when every required value is non-blank. Otherwise it returns err with a msg
     * for the first blank one, in the order shown. Because send calls this after getAccessToken,
     * the appId, appSecret and access_token_url checks here come after the token step has already
     * used those values.
     */
    private JSONObject checkMsg(JSONObject jMsg) throws Exception {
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

        if (StringUtils.isBlank(jParams.optString("appId"))) {
            jResult.put("msg", "接口参数[appId]不能为空");
            return jResult;
        }
        if (StringUtils.isBlank(jParams.optString("appSecret"))) {
            jResult.put("msg", "接口参数[appSecret]不能为空");
            return jResult;
        }
        if (StringUtils.isBlank(jParams.optString("access_token_url"))) {
            jResult.put("msg", "接口参数[access_token_url]不能为空");
            return jResult;
        }
        if (StringUtils.isBlank(jParams.optString("msg_interface_url"))) {
            jResult.put("msg", "接口参数[msg_interface_url]不能为空");
            return jResult;
        }

        jResult.put("state", "ok");

        return jResult;
    }


    /**
     * Reuses the cached token while it is non-blank, not expired and fetched for this appId, unless isGetNew forces a new
     * fetch. A reply that is not JSON makes the JSONObject constructor throw, and send does not
     * catch that.
     */
    private JSONObject getAccessToken(boolean isGetNew) throws Exception {
        JSONObject jResult = new JSONObject();
        jResult.put("state", "err");

        // Reuse needs all four conditions: a non-blank token, an expiry later than now, no forced
        // refresh, and the same appId. For example, a token fetched for appId A is fetched again
        // when jParams names appId B.
        if (StringUtils.isNotBlank(ACCESS_TOKEN) && ACCESS_TOKEN_EXPIRE_TIME > System.currentTimeMillis() && !isGetNew
                && StringUtils.equals(ACCESS_TOKEN_APP_ID, jParams.optString("appId"))) {
            jResult.put("state", "ok");
            jResult.put("access_token", ACCESS_TOKEN);
            return jResult;
        }


        String appId = jParams.optString("appId");
        String secret = jParams.optString("appSecret");
        String access_token_url = jParams.optString("access_token_url");
        if (StringUtils.isBlank(appId)) {
            jResult.put("msg", "获取access_token失败,appId不能为空");
            return jResult;
        }
        if (StringUtils.isBlank(secret)) {
            jResult.put("msg", "获取access_token失败,secret不能为空");
            return jResult;
        }

        if (StringUtils.isBlank(access_token_url)) {
            jResult.put("msg", "获取access_token失败,access_token_url不能为空");
            return jResult;
        }

        // The token request passes grant_type=client_credential, appid and secret as query
        // parameters.
        String getUrl = access_token_url + "?grant_type=client_credential&appid=" + appId + "&secret=" + secret;

        String result = HttpUtil.get(getUrl);
        JSONObject ret = new JSONObject(result);

        String access_token = ret.optString("access_token");
        String expires_in = ret.optString("expires_in");

        String errcode = ret.optString("errcode");
        String errmsg = ret.optString("errmsg");

        // A missing access_token returns the API's errcode and errmsg in msg and leaves the cached
        // token untouched.
        if (StringUtils.isBlank(access_token)) {
            jResult.put("msg", "access_toek为空，错误代码：" + errcode + ",错误信息:" + errmsg);
            return jResult;
        }

        // The three static fields are set together, and only once a non-blank token has arrived.
        // For example, expires_in "7200" fetched at 1,000,000 ms stores an expiry of 8,201,000 ms.
        ACCESS_TOKEN_APP_ID = appId;
        ACCESS_TOKEN = access_token;
        // expires_in is a lifetime in seconds; store the absolute expiry time in milliseconds
        ACCESS_TOKEN_EXPIRE_TIME = System.currentTimeMillis() + Long.parseLong(expires_in) * 1000L;

        jResult.put("state", "ok");
        jResult.put("access_token", access_token);


        return jResult;
    }

    @Override
    public String sendStatus(JSONObject jStatus) {
        String state = jStatus.optString("state");
        if (StringUtils.equals(state, "ok")) {
            return "发送成功";
        } else {
            return jStatus.optString("msg");
        }
    }

    @Override
    public Object getWeiXinContent(JSONObject jTemplate, JSONObject jLabel) throws Exception {
        if (jTemplate != null && jLabel != null) {
            JSONObject jContent = new JSONObject();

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
                // The row's value text is resolved against the label values by NoticeTemplateUtil
                // before it is stored.
                String val = NoticeTemplateUtil.getWeiXinTemplateValue(content.optString("value"), jLabel);
                JSONObject value = new JSONObject();
                value.put("value", val);
                value.put("color", color);

                jContent.put(wxKey, value);
            }


            return jContent;
        }
        return null;
    }
}

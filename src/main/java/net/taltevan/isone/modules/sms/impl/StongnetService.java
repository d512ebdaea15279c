/*
 * Sends SMS over HTTP using credentials and URLs from a JSON parameter object. initInterfaceParams
 * must run before send or money, because both read jParams and would throw NullPointerException if
 * it were never set. send splits the message with SmsUtil.getContents, encodes each part with
 * StongnetSengUtil.paraTo16, and posts it with GBK URL-encoded fields. It then parses the reply,
 * which is a string of key=value pairs joined by "&", through getCallBackParam. The integer codes
 * that send returns are the keys of sendStatus: 0 means success, -20 and -21 come from local
 * checks, 500 means the reply had no usable result, and any other value is taken from the reply.
 */
package net.taltevan.isone.modules.sms.impl;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.sms.ISmsInterface;
import net.taltevan.isone.modules.sms.SmsUtil;
import net.taltevan.isone.modules.sms.impl.stongnetutil.StongnetSengUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: Stongnet 短信接口
 */
public class StongnetService implements ISmsInterface {
    /**
     * Holds the configuration from initInterfaceParams; the object is kept as passed and is not
     * copied.
     */
    private JSONObject jParams;

    public void initInterfaceParams(JSONObject jparams) throws Exception {
        this.jParams = jparams;
    }

    /**
     * The parts are sent in order, and only the last part's code is returned. If contents is
     * empty, no request is made and the method returns 0.
     */
    public int send(JSONObject jMsg) throws Exception {
        String sendSmsUrl = jParams.optString("sendSmsUrl");
        String sourseadd = jParams.optString("sourseadd");
        String regNumber = jParams.optString("regNumber");
        String pwd = jParams.optString("pwd");
        // sourseadd is not checked, so a missing value is sent as an empty sourceadd field.
        if (StringUtils.isBlank(regNumber) || StringUtils.isBlank(pwd)
                || StringUtils.isBlank(sendSmsUrl)) {
            return -20; // 参数不能为空
        }
        String mobile = jMsg.optString("phone");
        String message = jMsg.optString("message");
        String[] contents = null;
        try {
            // If splitting fails, the exception message is stored in jMsg under errorObject and
            // the method returns -21. sendStatus reports that code as a split error.
            contents = SmsUtil.getContents(message, jParams);
        } catch (Exception e) {
            JSONObject jError = new JSONObject();
            jError.put("state", "contents");
            jError.put("message", e.getMessage());
            jMsg.put("errorObject", jError);
            return -21;
        }

        int result = 0;

        // Each successful part overwrites stongnet_smsid in jMsg, so after a multi-part send only
        // the last part's id remains.
        for (String content : contents) {
            content = StongnetSengUtil.paraTo16(content);

            // Only content skips URLEncoder and is appended exactly as paraTo16 returns it; the
            // other four fields are GBK URL-encoded.
            String strSmsParam = "reg=" + URLEncoder.encode(regNumber, "GBK")
                    + "&pwd=" + URLEncoder.encode(pwd, "GBK")
                    + "&sourceadd=" + URLEncoder.encode(sourseadd, "GBK")
                    + "&phone=" + URLEncoder.encode(mobile, "GBK")
                    + "&content=" + content;
            String strResult = StongnetSengUtil
                    .postSend(sendSmsUrl, strSmsParam);

            JSONObject jBackParam = getCallBackParam(strResult);
            // When the reply has no numeric "result" field, optInt gives 500, and that reads as
            // a failure.
            result = jBackParam.optInt("result", 500);
            if (result == 0) {
                jMsg.put("stongnet_smsid", jBackParam.optString("smsid"));
            } else {
                JSONObject jError = new JSONObject();
                jError.put("state", "contents");
                jError.put("message", jBackParam.optString("message"));
                jMsg.put("errorObject", jError);
                // Stops at the first failing part. Parts already posted stay sent, later parts are
                // never sent, and the failing code is returned.
                break;
            }

        }

        return result;
    }

    /**
     * Turns a reply such as "result=0&smsid=77" into {result:"0", smsid:"77"}. A pair with no
     * value, such as "msg=", maps to an empty string, because StringUtils.split drops empty
     * tokens. For "a=b=c" only "b" is kept. A later duplicate key overwrites an earlier one. A
     * null reply throws NullPointerException at trim, which the catch does not handle.
     */
    private JSONObject getCallBackParam(String strParam) {
        JSONObject jParam = new JSONObject();
        try {
            // An empty or all-blank reply yields an empty object, so callers read result as the
            // default 500.
            String[] arrayStr = StringUtils.split(strParam.trim(), "&");
            for (String keyValue : arrayStr) {
                String[] keyVal = StringUtils.split(keyValue, "=");
                String key = keyVal[0];
                String val = "";
                if (keyVal.length > 1) {
                    val = keyVal[1];
                }
                jParam.put(key, val);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                jParam.put("error", e.getMessage());
            } catch (JSONException e1) {
            }
        }
        return jParam;
    }


    /**
     * Returns true for any non-null array, even when every send fails; each message's own code is
     * discarded. Failures can be seen only in the errorObject written into each message. Entries
     * that are not JSON objects are skipped.
     */
    public boolean sendGroup(JSONArray jMsgs) throws Exception {
        if (jMsgs != null) {
            for (int i = 0; i < jMsgs.length(); i++) {
                JSONObject jsonObject = jMsgs.optJSONObject(i);

                if (jsonObject != null) {
                    this.send(jsonObject);
                }

            }
            return true;
        }
        return false;
    }

    /**
     * Returns -1 when the credentials are blank and -2 when the reply's result is not 0. Otherwise
     * it returns the balance string converted by PriceUtil.multiply100.
     */
    public long money() throws Exception {
        String regNumber = jParams.optString("regNumber");
        String pwd = jParams.optString("pwd");
        if (StringUtils.isBlank(regNumber) || StringUtils.isBlank(pwd)) {
            return -1L; // 参数不能为空
        }
        String strBalanceParam = "reg=" + URLEncoder.encode(regNumber, "GBK") + "&pwd=" + URLEncoder.encode(pwd, "GBK");
        String strBalanceUrl = jParams.optString("strBalanceUrl");
        // Only the balance URL has a built-in fallback; a blank sendSmsUrl makes send return -20.
        if (StringUtils.isBlank(strBalanceUrl)) {
            strBalanceUrl = "http://www.stongnet.com/sdkhttp/getbalance.aspx";
        }

        String strResult = StongnetSengUtil
                .postSend(strBalanceUrl, strBalanceParam);
        JSONObject jBackParam = getCallBackParam(strResult);
        int result = jBackParam.optInt("result", 500);
        if (result == 0) {
            String balance = jBackParam.optString("balance");
            return PriceUtil.multiply100(balance);
        }
        return -2L;

    }

    /**
     * Codes without a case, such as -5, keep the default unknown-error text. -20, -21 and 500
     * match the values produced by send itself.
     */
    public String sendStatus(int state) {
        String msg = "未知错误";
        switch (state) {
            case 0:
                msg = " 发送成功";
                break;
            case -1:
                msg = " 参数格式错误";
                break;
            case -2:
                msg = " 注册号或者密码错误";
                break;
            case -3:
                msg = " 密码连续三次错误";
                break;
            case -4:
                msg = " 管理员名称或密码错误";

                break;
            case -6:
                msg = " 没有输入注册号";
                break;
            case -7:
                msg = " 没有输入密码";
                break;
            case -8:
                msg = " 没有输入手机号";
                break;
            case -9:
                msg = " 有输入短信内容";
                break;
            case -10:
                msg = " 短信内容超长，大于560个字符";
                break;
            case -11:
                msg = " 余额不足";
                break;
            case -12:
                msg = " 短信内容中有非法词";
                break;
            case -13:
                msg = " 短信包中的手机号码数量超过1000条";
                break;
            case -14:
                msg = " 定时时间不能为空";
                break;
            case -15:
                msg = " 非本平台的注册号";
                break;
            case -16:
                msg = " 注册号不可用";
                break;
            case -17:
                msg = " 充值金额必须为数字";
                break;
            case -18:
                msg = " 扣费金额必须为数字";
                break;
            case -19:
                msg = " 线程过多，大于4";
                break;
            case -20:
                msg = " 参数不能为空";
                break;
            case -21:
                msg = " 发送内容拆分错误";
                break;

            case 500:
                msg = " 程序异常";
                break;

        }
        return msg;
    }

    /**
     * Always returns null.
     */
    public List<Map> getSms() {
        return null;
    }

}

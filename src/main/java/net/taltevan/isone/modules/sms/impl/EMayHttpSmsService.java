/*
 * Sends SMS messages and manages the account over HTTP. Each call builds a query string from the
 * connection settings in jParams and passes it to EMaySDKHttpUtil, against the configured base URL
 * plus an action name. initInterfaceParams must run first, because every other method reads
 * jParams; depending on its flags it may log out and then register, and a successful registration
 * is written back into the stored interface settings. send splits a message into segments and
 * posts each one, sendGroup repeats send for every entry, and money and sendStatus report the
 * balance and a readable status text.
 */
package net.taltevan.isone.modules.sms.impl;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.sms.ISmsInterface;
import net.taltevan.isone.modules.sms.SmsInterfaceUtil;
import net.taltevan.isone.modules.sms.SmsUtil;
import net.taltevan.isone.modules.sms.impl.emay.EMaySDKHttpUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EMayHttpSmsService implements ISmsInterface {
    /**
     * Connection settings set by initInterfaceParams. Every getter reads its key from here, so
     * calling any of them before initialization dereferences null.
     */
    private JSONObject jParams;

    @Override
    public void initInterfaceParams(JSONObject jParams) throws Exception {
        this.jParams = jParams;
        // Logout is tried before registration, so one initialization can unregister an account and
        // register it again. Exceptions from either call are printed and not rethrown, so
        // initialization continues.
        try {
            if ("1".equals(jParams.optString("logout"))) {
                int i = logout();
                if (i == 0) {
                    System.out.println("**************亿美短信接口注销成功************");
                }
            }
            // Only the string "0" triggers registration. On success, register() stores "1" in the
            // persisted settings, so later initializations skip this step.
            if ("0".equals(jParams.optString("isRegister"))) {
                int i = register();
                if (i == 0) {
                    System.out.println("**************亿美短信接口注册成功************");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int send(JSONObject jMsg) throws Exception {
        // A blank serial number or password stops the send before any request is made and returns
        // -20.
        if (StringUtils.isBlank(getSerialNumber()) || StringUtils.isBlank(getPassword())) {
            return -20;
        }
        String mobile = jMsg.optString("phone");
        String message = jMsg.optString("message");
        String[] contents = null;
        // SmsUtil.getContents turns the message into one or more segments using jParams. If it
        // throws, the reason is attached to jMsg under errorObject with state "contents", and -21
        // is returned so the caller can inspect it.
        try {
            contents = SmsUtil.getContents(message, jParams);
        } catch (Exception e) {
            JSONObject jError = new JSONObject();
            jError.put("state", "contents");
            jError.put("message", e.getMessage());
            jMsg.put("errorObject", jError);
            return -21;
        }
        int result = 0;
        String url = getUrl();
        url += "sendtimesms.action";
        // Each segment is URL-encoded in place and posted as its own request with the same phone
        // and seqid. result is overwritten on every pass, so the caller sees only the last
        // segment's code, or 0 when contents is empty.
        for (int i = 0; i < contents.length; i++) {
            contents[i] = URLEncoder.encode(contents[i], "UTF-8");
            String param = "cdkey=" + getSerialNumber() + "&password=" + getPassword() + "&phone=" + mobile
                    + "&message=" + contents[i] + "&addserial=&seqid=" + getSeqid();
            result = EMaySDKHttpUtil.sendSMS(url, param);
        }
        return result;
    }

    @Override
    public boolean sendGroup(JSONArray jMsgs) throws Exception {
        // Messages go out one by one and their individual codes are discarded. true only means the
        // array was present; null entries are skipped.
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
        String param = "cdkey=" + getSerialNumber() + "&password=" + getKey();
        // The balance reply is parsed only when Util.isNumb accepts it. A reply of "56.7" becomes
        // 56 because longValue drops the fraction; any other reply gives -1.
        String url = getUrl() + "querybalance.action";
        String result = EMaySDKHttpUtil.getBalance(url, param);
        if (Util.isNumb(result)) {
            return new BigDecimal(result).longValue();
        } else
            return -1;
    }

    @Override
    public String sendStatus(int state) {
        String result;
        // Maps a provider or client status code to Chinese text for display. An unlisted code such
        // as 42 yields "42,没有找到对应的状态".
        switch (state) {
            case 0:
                result = "短信发送成功";
                break;
            case -1:
                result = "系统异常";
                break;
            case -128:
                result = "计费失败余额不足";
                break;
            case -127:
                result = "计费失败零余额";
                break;
            case -1100:
                result = "序列号错误,序列号不存在内存中,或尝试攻击的用户";
                break;
            case -1102:
                result = "序列号正确,Password错误";
                break;
            case -1103:
                result = "key值错误";
                break;
            case -1105:
                result = "序列号未注册";
                break;
            case -1106:
                result = "序列号状态异常 已用2 兼容原有系统为0";
                break;
            case -1107:
                result = "序列号状态异常 停用3";
                break;
            case -1108:
                result = "序列号状态异常 停止5";
                break;
            case 17:
                result = "发送信息失败（未激活序列号或序列号和KEY值不对，或账户没有余额等）";
                break;
            case 18:
                result = "发送定时信息失败";
                break;
            case 20:
                result = "序列号或密码参数不能为空";
                break;
            case 21:
                result = "内容分析有误";
                break;
            case 101:
                result = "客户端网络故障";
                break;
            case 305:
                result = "服务器端返回错误，错误的返回值（返回值不是数字字符串）";
                break;
            case 306:
                result = "客户端发送队列满";
                break;
            case 307:
                result = "目标电话号码不符合规则，电话号码必须是以0、1开头";
                break;
            case 308:
                result = "新密码不是数字，必须是数字";
                break;
            case 997:
                result = "平台返回找不到超时的短信，该信息是否成功无法确定";
                break;
            case 999:
                result = "操作频繁";
                break;
            case 911005:
                result = "客户端注册失败(请检查序列号、密码、key值是否配置正确)";
                break;
            case 911003:
                result = "该序列号已经使用其它key值注册过了。（若无法找回key值请联系销售注销，然后重新注册使用。）";
                break;
            case 303:
                result = "由于客户端网络问题导致信息发送超时，该信息是否成功下发无法确定";
                break;
            default:
                result = state + ",没有找到对应的状态";
                break;
        }

        return result;
    }

    @Override
    public List<Map> getSms() {
        // Always returns null rather than a list, so callers must handle null.
        return null;
    }

    public String getSerialNumber() {
        return jParams.optString("serialNo");
    }

    public String getKey() {
        return jParams.optString("key");
    }

    public String getPassword() {
        return jParams.optString("password");
    }

    public String getUrl() {
        return jParams.optString("url");
    }

    public String getSeqid() {
        return jParams.optString("seqid");
    }

    public int changeUp(String cardNo, String password) {
        // Posts a recharge with the card number and card password to chargeup.action and returns
        // the code from EMaySDKHttpUtil.sendRequest unchanged.
        String param = "cdkey=" + getSerialNumber() + "&password=" + getPassword() + "&cardno=" + cardNo + "&cardpass="
                + password;
        String url = getUrl() + "chargeup.action";
        return EMaySDKHttpUtil.sendRequest(url, param);
    }

    public int register() throws Exception {
        String url = getUrl();
        // Without a base URL no request is made and -1 is returned; initInterfaceParams then
        // prints nothing.
        if (StringUtils.isBlank(url)) {
            return -1;
        }
        String param = "cdkey=" + getSerialNumber() + "&password=" + getPassword();
        url += "regist.action";
        int ret = EMaySDKHttpUtil.sendRequest(url, param);
        // On success, the stored interface record is looked up by interfaceId, its isRegister
        // parameter is set to "1", and the record is saved through IsoneModulesEngine.sms. Only
        // the persisted record changes, not the jParams held here.
        if (ret == 0) {
            String interfaceId = jParams.optString("interfaceId");
            JSONObject jSmsInterface = IsoneModulesEngine.sms.getSmsInterface(interfaceId);
            JSONObject values = SmsInterfaceUtil.getParameters(jSmsInterface);
            JSONObject isRegisterObj = values.optJSONObject("isRegister");
            isRegisterObj.put("values", "1");
            IsoneModulesEngine.sms.updateSmsInterface(jSmsInterface);
        }

        return ret;
    }

    public int logout() throws Exception {
        String url = getUrl();
        if (StringUtils.isBlank(url)) {
            return -1;
        }
        // A successful logout does not touch the stored settings, so the logout flag keeps its
        // configured value.
        String param = "cdkey=" + getSerialNumber() + "&password=" + getPassword();
        url += "logout.action";
        return EMaySDKHttpUtil.sendRequest(url, param);
    }

    /**
     * Sends company contact details from jParam to registdetailinfo.action, after shortening
     * fields that exceed a length check, and returns the request's code.
     */
    public int registerDetailInfo(JSONObject jParam) {
        String eName = jParam.optString("eName");//企业名称
        String linkMan = jParam.optString("linkMan");//联系人名称
        String phoneNum = jParam.optString("phoneNum");//联系电话
        String mobile = jParam.optString("mobile");//手机号码
        String email = jParam.optString("email");//电子邮箱
        String fax = jParam.optString("fax");//传真号码
        String address = jParam.optString("address");//联系地址
        String postcode = jParam.optString("postcode");//邮政编码
        if (eName.length() > 60) {
            eName = eName.substring(0, 59);
        }
        if (linkMan.length() > 60) {
            linkMan = linkMan.substring(0, 19);
        }
        if (phoneNum.length() > 60) {
            phoneNum = phoneNum.substring(0, 19);
        }
        if (mobile.length() > 60) {
            mobile = mobile.substring(0, 14);
        }
        if (email.length() > 60) {
            email = email.substring(0, 59);
        }
        if (fax.length() > 20) {
            fax = fax.substring(0, 19);
        }
        if (address.length() > 60) {
            address = address.substring(0, 59);
        }
        if (postcode.length() > 6) {
            postcode = postcode.substring(0, 5);
        }

        String param = "cdkey=" + getSerialNumber() + "&password=" + getPassword() + "&ename=" + eName + "&linkman="
                + linkMan + "&phoneNum=" + getPassword() + "&phonenum=" + phoneNum + "&mobile=" + mobile + "&email="
                + email + "&fax=" + fax + "&address=" + address + "&postcode=" + postcode;
        String url = getUrl() + "registdetailinfo.action";
        return EMaySDKHttpUtil.sendRequest(url, param);
    }
}

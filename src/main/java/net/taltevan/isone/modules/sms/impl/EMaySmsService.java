/*
 * Offers the same SMS operations as the HTTP variant, but hands each one to the client returned by
 * SingletonClient.getClient for the configured serial number and key. initInterfaceParams stores
 * the settings in jParams, which every later call reads, and then logs out and registers according
 * to the logout and isRegister flags. A successful register or logout writes its flag back into
 * the stored interface record through IsoneModulesEngine.sms. send splits messages with SmsUtil
 * and sends each segment to every listed phone, and money converts the client balance to a long.
 */
package net.taltevan.isone.modules.sms.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.sms.ISmsInterface;
import net.taltevan.isone.modules.sms.SmsInterfaceUtil;
import net.taltevan.isone.modules.sms.SmsUtil;
import net.taltevan.isone.modules.sms.impl.emay.SingletonClient;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EMaySmsService implements ISmsInterface {
    /**
     * Settings from initInterfaceParams. serialNo and key select the client, while password is
     * read only by register.
     */
    private JSONObject jParams;

    @Override
    public void initInterfaceParams(JSONObject jParams) throws Exception {
        this.jParams = jParams;
        // Logout runs before registration. Exceptions from either are printed and not rethrown.
        try {
            if ("1".equals(jParams.optString("logout"))) {
                int i = logout();
                if (i == 0) {
                    System.out.println("**************亿美短信接口注销成功************");
                }
            }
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
        String softwareSerialNo = getSerialNumber();
        String key = getKey();
        // Here the key, not the password, must be present. A blank serial number or key returns
        // -20 without contacting the client.
        if (StringUtils.isBlank(softwareSerialNo) || StringUtils.isBlank(key)) {
            return -20;
        }
        String mobile = jMsg.optString("phone");
        String message = jMsg.optString("message");
        String[] contents = null;
        // If segmenting fails, the reason is put into jMsg under errorObject with state "contents"
        // and -21 is returned.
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
        // The phone field may list several numbers separated by commas; "a,b" gives two
        // recipients, and each segment goes to all of them in one sendSMS call. Only the last
        // segment's result is returned, or 0 when there are no segments.
        String[] mobiles = mobile.split(",");
        for (String content : contents) {
            result = SingletonClient.getClient(softwareSerialNo, key).sendSMS(mobiles, content, 5);
        }
        return result;
    }

    @Override
    public boolean sendGroup(JSONArray jMsgs) throws Exception {
        // Each message's own result is ignored. true only means the array was non-null; null
        // entries are skipped.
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

    @Override
    public long money() throws Exception {
        // The client balance is multiplied by ten and truncated. For example, 12.34 gives 123,
        // since the exact double value is just below 12.34 and longValue drops the fraction.
        double balance = SingletonClient.getClient(getSerialNumber(), getKey()).getBalance();
        BigDecimal bigDecimal = new BigDecimal(balance).multiply(new BigDecimal(10));
        return bigDecimal.longValue();
    }

    @Override
    public String sendStatus(int state) {
        String result;
        // Codes not listed, including 20 and 21, fall to the default text, e.g. 20 gives
        // "20,没有找到对应的状态".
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
        }
        return result;
    }

    @Override
    public List<Map> getSms() {
        // Always returns null.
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

    public int changeUp(String cardNo, String password) {
        // Recharges with a card number and card password through the client and returns its code
        // unchanged.
        int result = SingletonClient.getClient(getSerialNumber(), getKey()).chargeUp(cardNo, password);
        return result;
    }

    public int register() throws Exception {
        // Registration passes the configured password to registEx. On 0, the stored isRegister
        // parameter is set to "1" and saved, so initInterfaceParams does not register again.
        int i = SingletonClient.getClient(getSerialNumber(), getKey()).registEx(getPassword());
        if (i == 0) {
            String interfaceId = jParams.optString("interfaceId");
            JSONObject jSmsInterface = IsoneModulesEngine.sms.getSmsInterface(interfaceId);

            JSONObject values = SmsInterfaceUtil.getParameters(jSmsInterface);

            JSONObject isRegisterObj = values.optJSONObject("isRegister");
            isRegisterObj.put("values", "1");

            IsoneModulesEngine.sms.updateSmsInterface(jSmsInterface);
        }
        return i;
    }

    public int logout() throws Exception {
        // On a successful logout, the stored logout parameter is reset to "0" and saved, so the
        // next initInterfaceParams does not log out again.
        int i = SingletonClient.getClient(getSerialNumber(), getKey()).logout();
        if (i == 0) {
            String interfaceId = jParams.optString("interfaceId");
            JSONObject jSmsInterface = IsoneModulesEngine.sms.getSmsInterface(interfaceId);

            JSONObject values = SmsInterfaceUtil.getParameters(jSmsInterface);

            JSONObject logout = values.optJSONObject("logout");
            logout.put("values", "0");

            IsoneModulesEngine.sms.updateSmsInterface(jSmsInterface);
        }
        return i;
    }

    /**
     * Shortens over-long contact fields and passes them, in this order, to the client's
     * registDetailInfo, returning its code.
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
        if (linkMan.length() > 20) {
            linkMan = linkMan.substring(0, 19);
        }
        if (phoneNum.length() > 20) {
            phoneNum = phoneNum.substring(0, 19);
        }
        if (mobile.length() > 15) {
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
        int i = SingletonClient.getClient(getSerialNumber(), getKey()).registDetailInfo(eName, linkMan,
                phoneNum,
                mobile, email, fax, address,
                postcode);
        return i;
    }
}

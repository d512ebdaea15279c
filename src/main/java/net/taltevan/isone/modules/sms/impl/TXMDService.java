/*
 * Sends SMS through a SOAP stub, WebServiceSoap_BindingStub, obtained from WebServiceLocator and
 * configured by the jparams set in initInterfaceParams. send hashes the account and password,
 * splits the message with SmsUtil.getContents, and calls sendMsg once per part, stopping at the
 * first non-zero code. sendMsg builds a stub for each call and submits the part through mt with a
 * per-part request id. When the service echoes that id back, sendMsg maps it to 0; any other reply
 * is parsed as an integer status. balance builds the stub and the hashed credentials in the same
 * way, money clamps negative balances to 0, and sendStatus turns the codes into text.
 */
package net.taltevan.isone.modules.sms.impl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.sms.ISmsInterface;
import net.taltevan.isone.modules.sms.SmsUtil;
import net.taltevan.isone.modules.sms.impl.ctc.WebServiceXmlUtil;
import net.taltevan.isone.modules.sms.impl.sdkinfo.WebServiceSoap_BindingStub;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TXMDService implements ISmsInterface {

    /**
     * Must be set by initInterfaceParams before send or balance, which read it without a null
     * check.
     */
    private JSONObject jparams;

    public void initInterfaceParams(JSONObject jparams) throws Exception {
        this.jparams = jparams;
    }

    /**
     * Unlike StongnetService, exceptions from getContents and sendMsg propagate to the caller
     * instead of becoming codes. If contents is empty, nothing is sent and the method returns 0.
     */
    public int send(JSONObject jMsg) throws Exception {
        String WebserviceUrl = jparams.optString("WebserviceUrl");

        String account = jparams.optString("Account");
        if (account == null) {
            account = "";
        }
        String password = jparams.optString("Password");
        if (password == null) {
            password = "";
        }

        String mobiles = jMsg.optString("phone");// 号码 以逗号隔开
        String message = jMsg.optString("message"); // 短信内容

        // The service receives the uppercased MD5Encode of the account followed by the plain
        // password, not the password itself. balance derives the credential the same way, so the
        // two methods must change together.
        password = WebServiceXmlUtil.MD5Encode(account + password);
        password = password.toUpperCase();

        String[] contents = SmsUtil.getContents(message, jparams);

        int result = 0;
        // i is the part index and goes into the request id, so parts sent within the same
        // millisecond still get different ids.
        int i = 0;
        for (String msg : contents) {
            // ext and stime are always sent as empty strings.
            result = sendMsg(account, password, mobiles, msg, "", "", i, WebserviceUrl);
            if (result != 0) {
                break;
            }
            i++;
        }

        return result;
    }

    /**
     * Sends nothing and always returns false.
     */
    public boolean sendGroup(JSONArray jMsgs) throws Exception {
        return false;
    }

    /**
     * A blank URL uses the locator's default endpoint. A malformed URL becomes a ServiceException,
     * which is rethrown as RemoteException.
     */
    public int sendMsg(String account, String password, String mobiles, String content, String ext, String stime,
                       int i, String WebserviceUrl) throws java.rmi.RemoteException {
        // A new stub is created on every call and nothing is cached between parts.
        WebServiceSoap_BindingStub binding;
        try {
            if (!StringUtils.isNotBlank(WebserviceUrl)) {
                binding = (WebServiceSoap_BindingStub) new net.taltevan.isone.modules.sms.impl.sdkinfo.WebServiceLocator()
                        .getWebServiceSoap();
            } else {
                URL endpoint;
                try {
                    endpoint = new URL(WebserviceUrl);
                } catch (MalformedURLException e) {
                    throw new javax.xml.rpc.ServiceException(e);
                }
                binding = (WebServiceSoap_BindingStub) new net.taltevan.isone.modules.sms.impl.sdkinfo.WebServiceLocator()
                        .getWebServiceSoap(endpoint);
            }
        } catch (javax.xml.rpc.ServiceException jre) {
            // The linked cause, if any, is printed to stderr before it is wrapped, so the
            // RemoteException carries only the outer ServiceException.
            if (jre.getLinkedCause() != null)
                jre.getLinkedCause().printStackTrace();
            throw new java.rmi.RemoteException(
                    "JAX-RPC ServiceException caught: " + jre, jre);
        }
        // Time out after a minute
        binding.setTimeout(60000);

        // The id is the current milliseconds followed by the part index as text; for example, 1000
        // ms and part 2 give "10002".
        String rrid = System.currentTimeMillis() + "" + i;
        String value = binding.mt(account, password, mobiles, content, ext, stime, rrid);

        // The service replies with the request id on success. Turning it into "0" lets send and
        // sendStatus treat it as the success code.
        if (rrid.equals(value)) {
            value = "0";
        }

        // Any other reply must be a decimal that fits in an int. A non-numeric reply, or a numeric
        // id other than rrid that is too large, throws NumberFormatException.
        return Integer.parseInt(value);
    }

    /**
     * 查询余额
     */
    public int balance() throws java.rmi.RemoteException {
        // Chooses the endpoint the same way as sendMsg, with the branches in reverse order: a
        // non-blank WebserviceUrl is used, otherwise the locator's default is used.
        WebServiceSoap_BindingStub binding;
        try {
            String WebserviceUrl = jparams.optString("WebserviceUrl");
            if (StringUtils.isNotBlank(WebserviceUrl)) {
                URL endpoint;
                try {
                    endpoint = new URL(WebserviceUrl);
                } catch (MalformedURLException e) {
                    throw new javax.xml.rpc.ServiceException(e);
                }
                binding = (WebServiceSoap_BindingStub) new net.taltevan.isone.modules.sms.impl.sdkinfo.WebServiceLocator()
                        .getWebServiceSoap(endpoint);
            } else {
                binding = (WebServiceSoap_BindingStub) new net.taltevan.isone.modules.sms.impl.sdkinfo.WebServiceLocator()
                        .getWebServiceSoap();
            }
        } catch (javax.xml.rpc.ServiceException jre) {
            if (jre.getLinkedCause() != null)
                jre.getLinkedCause().printStackTrace();
            throw new java.rmi.RemoteException(
                    "JAX-RPC ServiceException caught: " + jre, jre);
        }
        // Time out after a minute
        binding.setTimeout(60000);

        String account = jparams.optString("Account");
        if (account == null) {
            account = "";
        }
        String password = jparams.optString("Password");
        if (password == null) {
            password = "";
        }

        password = WebServiceXmlUtil.MD5Encode(account + password);
        password = password.toUpperCase();

        // The reply is parsed directly, so negative values are service error codes rather than
        // balances.
        String value = binding.balance(account, password);

        return Integer.parseInt(value);
    }

    /**
     * Negative error codes become 0, so callers cannot tell a failed query from an empty balance.
     * The value is not scaled.
     */
    public long money() throws Exception {
        int balance = balance();
        if (balance >= 0) {
            return balance;
        } else {
            return 0L;
        }
    }

    /**
     * Codes without a case keep the code in the text; for example, -3 gives "未知错误:-3".
     */
    public String sendStatus(int state) {
        String restring = "未知错误:" + state;

        switch (state) {
            case 0:
                restring = "提交成功";
                break;
            case -1:
                restring = "输入参数不正确，请检查账户，密码，等输入参数是否为空";
                break;
            case -2:
                restring = "帐号/密码不正确";
                break;
            case -4:
                restring = "余额不足";
                break;
            case -5:
                restring = "数据格式错误";
                break;
            case -6:
                restring = "参数有误";
                break;
            case -7:
                restring = "权限受限";
                break;
            case -8:
                restring = "流量控制错误";
                break;
            case -9:
                restring = "扩展码权限错误";
                break;
            case -10:
                restring = "内容长度过长";
                break;
            case -11:
                restring = "内部数据库错误";
                break;
            case -12:
                restring = "序列号状态错误";
                break;
            case -13:
                restring = "没有提交增值内容";
                break;
            case -14:
                restring = "服务器写文件失败";
                break;
            case -15:
                restring = "文件内容base64编码错误";
                break;
            case -16:
                restring = "返回报告库参数错误";
                break;
            case -17:
                restring = "没有权限";
                break;
            case -18:
                restring = "上次提交没有等待返回不能继续提交";
                break;
            case -19:
                restring = "禁止同时使用多个接口地址";
                break;
            case 1:
                restring = "没有需要取得的数据";
                break;
            default:
                break;
        }
        return restring;
    }

    /**
     * Always returns null.
     */
    public List<Map> getSms() {
        return null;
    }

}

/*
 * Sends SMS and reads the account balance through generated SOAP stubs from WebServiceLocator,
 * with Account and Password taken from params that initInterfaceParams must set first. send splits
 * the text with SmsUtil.getContents and calls sendMsg for each segment, writing each segment into
 * the message JSON in turn and restoring the original text afterwards. money reads the balance
 * and, when the reply contains "-2", calls register and reads it again. sendStatus maps the
 * service's codes and -6 to text.
 */
package net.taltevan.isone.modules.sms.impl;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.ServiceException;

import net.taltevan.isone.modules.sms.ISmsInterface;
import net.taltevan.isone.modules.sms.SmsUtil;
import net.taltevan.isone.modules.sms.impl.mdkj.MSKJUtils;
import net.taltevan.isone.modules.sms.impl.mdkj.WebServiceLocator;
import net.taltevan.isone.modules.sms.impl.mdkj.WebServiceSoap12Stub;
import net.taltevan.isone.modules.sms.impl.mdkj.WebServiceSoap_BindingStub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SOAP sender. Codes come from the service reply, except 0 for success and -6 when nothing was
 * sent or a segment send threw.
 */
public class MDKJService implements ISmsInterface {

    /**
     * Null until initInterfaceParams runs; both initInterfaceParams and send throw rather than go
     * on with a null value.
     */
    private JSONObject params;

    @Override
    public void initInterfaceParams(JSONObject jparams) throws Exception {
        if (jparams == null) {
            throw new Exception("接口参数为空");
        }
        this.params = jparams;
    }

    @Override
    public int send(JSONObject jMsg) throws Exception {
        if (this.params == null) {
            throw new Exception("接口参数为空");
        }
        String content = jMsg.optString("message");
        // Splitting happens before any request, so an exception here leaves send with jMsg
        // unchanged.
        String[] contents = SmsUtil.getContents(content, params);
        int result = -6;// -6参数有误
        for (String msg : contents) {
            // sendMsg reads the text from jMsg, so each segment is put there before the call; the
            // original text is put back after the loop.
            jMsg.put("message", msg);
            try {
                result = this.sendMsg(jMsg);
            } catch (Exception ex) {
                jMsg.put("message", content);
                result = -6;
            }
            // The first non-zero code stops the loop: with segments A, B and C and -4 for B, A is
            // already submitted, C is never sent, and -4 is returned.
            if (result == 0) {
            } else {
                break;
            }
        }
        jMsg.put("message", content);
        return result;
    }

    @Override
    public boolean sendGroup(JSONArray jMsgs) throws Exception {
        return false;
    }

    /**
     * Sends the text currently in jMsg's message field as a single request; the second argument is
     * the MD5 of Account followed by Password, so Account "a" and Password "b" hash "ab".
     */
    public int sendMsg(JSONObject jMsg) throws Exception {

        WebServiceSoap12Stub binding;
        try {
            // A ServiceException is rethrown as RemoteException, which the catch in send turns
            // into -6.
            binding = (WebServiceSoap12Stub) new WebServiceLocator().getWebServiceSoap12();
        } catch (javax.xml.rpc.ServiceException jre) {
            if (jre.getLinkedCause() != null) {
                jre.getLinkedCause().printStackTrace();
            }
            throw new RemoteException("JAX-RPC ServiceException caught: " + jre, jre);
        }
        binding.setTimeout(60000);
        // time out after a minute
        String value = null;
        value = binding.mt(params.optString("Account"), MSKJUtils.getMD5(
                params.optString("Account") + params.optString("Password")), jMsg.optString("phone"),
                jMsg.optString("message"), "", "", "");
        // A reply longer than three characters counts as success; a shorter one is parsed as an
        // error code, so "-4" gives -4, and a short non-numeric reply throws
        // NumberFormatException, which send turns into -6.
        if (value.length() > 3) {
            return 0;//提交成功
        } else {
            return Integer.parseInt(value);//错误状态
        }

    }

    @Override
    public long money() throws Exception {
        // getBalanced trims the reply; indexOf matches "-2" anywhere in it, so a reply such as
        // "-20" also triggers registration.
        String value = getBalanced();
        // 可能出现两种情况，获取短信的时候返回错误时（可能还没注册），说明需要注册然后再去获取
        //系统错误-2	帐号/密码不正确
        if (value.indexOf("-2") >= 0) {
            //没有注册的话，去注册一个
            this.register();
            // Read only once more: if this read fails too, the parse below returns the negative
            // code or throws on non-numeric text.
            value = getBalanced();
        }
        // Parsed as an int and widened to long, so a balance beyond the int range throws
        // NumberFormatException.
        long money = Integer.parseInt(value);
        return money;
    }

    /*
     * 返回正确的余额
     */
    public String getBalanced() throws RemoteException {
        String value = null;
        WebServiceSoap_BindingStub binding;
        try {
            // Uses the stub from getWebServiceSoap, while sendMsg and register use
            // getWebServiceSoap12.
            binding = (WebServiceSoap_BindingStub) new WebServiceLocator().getWebServiceSoap();
        } catch (javax.xml.rpc.ServiceException jre) {
            if (jre.getLinkedCause() != null) {
                jre.getLinkedCause().printStackTrace();
            }
            throw new RemoteException("JAX-RPC ServiceException caught: " + jre, jre);
        }
        if (binding != null) {
            binding.setTimeout(60000);
            // time out after a minute
            value = binding.getBalance(params.optString("Account"), params.optString("Password"));
            System.out.println(value);
        }
        return value.trim();
    }

    /*
     * 注册服务
     */
    public void register() throws Exception {
        WebServiceSoap12Stub binding;
        try {
            binding = (WebServiceSoap12Stub) new WebServiceLocator().getWebServiceSoap12();
        } catch (javax.xml.rpc.ServiceException jre) {
            if (jre.getLinkedCause() != null) {
                jre.getLinkedCause().printStackTrace();
            }
            throw new RemoteException("JAX-RPC ServiceException caught: " + jre, jre);
        }
        if (binding == null) {
            throw new Exception("sms send binding is null");
        }
        binding.setTimeout(60000);
        // time out after a minute
        String value = null;
        // Registers the account with fixed profile values, and only Account and Password come from
        // params; the reply is printed but not checked, so money reads the balance again unless
        // this call throws.
        value = binding.register(params.optString("Account"), params.optString("Password"), "广东", "广州", "IT",
                "示例科技", "examplecorp", "88888888", "15000000000", "contact@mail.example", "88888888", "广州", "123456", "");
        System.out.println(value);
    }

    @Override
    public String sendStatus(int state) {
        // Codes with no case, including any positive value other than 1, give the internal-error
        // text.
        String str = null;
        switch (state) {
            case 1:
                str = "没有需要取得的数据";
                break;
            case 0:
                str = "提交成功";
                break;
            case -2:
                str = "帐号/密码不正确";
                break;
            case -4:
                str = "余额不足";
                break;
            case -5:
                str = "数据格式错误";
                break;
            case -6:
                str = "参数有误";
                break;
            case -7:
                str = "权限受限";
                break;
            case -8:
                str = "流量控制错误";
                break;
            case -9:
                str = "扩展码权限错误";
                break;
            case -10:
                str = "内容长度长";
                break;
            case -11:
                str = "内部数据库错误";
                break;
            case -12:
                str = "序列号状态错误";
                break;
            case -13:
                str = "没有提交增值内容";
                break;
            case -14:
                str = "服务器写文件失败";
                break;
            case -15:
                str = "文件内容base64编码错误";
                break;
            case -16:
                str = "返回报告库参数错误";
                break;
            case -17:
                str = "没有权限";
                break;
            case -18:
                str = "上次提交没有等待返回不能继续提交";
                break;
            case -19:
                str = "禁止同时使用多个接口地址";
                break;
            default:
                str = "内部错误";
                break;
        }
        return str;
    }

    @Override
    public List<Map> getSms() {
        return null;
    }

}

/*
 * Submits SMS through a SubmitBean using a single SubmitMessage held in a static field, so all
 * instances share it. initInterfaceParams fills that message's sender fields only on the first
 * call in the process, while each instance keeps its own params for splitting. send splits the
 * text with SmsUtil.getContents and submits the segments through sendOneMsg, which sets the
 * recipient and content on the shared message before each submit. Codes are reversed from the
 * other senders here: 1 means success and 0 means failure.
 */
package net.taltevan.isone.modules.sms.impl;

import com._21cn.sms.mt.mtapi.SubmitBean;
import com._21cn.sms.mt.mtapi.SubmitMessage;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.sms.ISmsInterface;
import net.taltevan.isone.modules.sms.SmsUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MTSmsService implements ISmsInterface {

    private JSONObject params;
    /**
     * Static, so the recipient and content set by one sendOneMsg call are what every instance sees
     * until the next call sets its own.
     */
    private static SubmitBean sbean = new SubmitBean();
    private static SubmitMessage smsg = null;
    private static String pPort = "203.0.113.10";

    @Override
    public void initInterfaceParams(JSONObject jparams) throws Exception {
        this.params = jparams;
        // Later calls with a different region or ids change only this instance's params, not the
        // shared message.
        if (smsg == null) {
            String region = jparams.optString("region");
            String serviceId = jparams.optString("serviceId");
            String msgFormat = jparams.optString("msgFormat");
            String spid = jparams.optString("spid");
            String termId = jparams.optString("srcTermId");
            smsg = new SubmitMessage();
            smsg.setRegion(region);
            smsg.setServiceId(serviceId);
            smsg.setMsgFormat(msgFormat);
            smsg.setSpId(spid);
            smsg.setSrcTermId(termId);

        }
    }

    public int sendOneMsg(String mobile, String content) throws Exception {
        // The phone number is used as both the destination and the fee terminal.
        smsg.setDesTermId(mobile);
        smsg.setFeeTermId(mobile);
        smsg.setMsgContent(content);
        int port = 11014;
        boolean succ = false;
        try {
            System.out.println(mobile + "使用了电信2接口");
            // An exception from submit is printed and counted as a failure, so the method returns
            // 0 and the exception does not reach the caller.
            succ = sbean.submit(smsg, pPort, port);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (succ) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int send(JSONObject jMsg) throws Exception {
        String mobile = jMsg.optString("phone");
        String content = jMsg.optString("message");
        String[] contents = SmsUtil.getContents(content, params);
        // Starts at 0, so if the splitter returns no segments the call returns 0 (failure) without
        // submitting anything.
        int result = 0;
        for (String msg : contents) {
            result = sendOneMsg(mobile, msg);
            // Stops at the first segment that does not return 1; earlier segments stay submitted.
            if (result == 1) {
            } else {
                break;
            }
        }
        return result;
    }

    @Override
    public String sendStatus(int stateCode) {
        String status = "";
        switch (stateCode) {
            case 0:
                status = "发送失败";
                break;
            case 1:
                status = "发送成功";
                break;
            // send only produces 0 or 1, so this text appears only for codes that come from
            // elsewhere.
            default:
                status = "短信平台出现故障，请联系技术人员！";
                break;
        }
        return status;
    }

    @Override
    public List<Map> getSms() {
        return null;
    }

    @Override
    public boolean sendGroup(JSONArray jMsgs) throws Exception {
        return false;
    }

    @Override
    public long money() throws Exception {
        return 0;
    }

}

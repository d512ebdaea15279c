/*
 * Queues SMS as outbox rows through SmsCatDAO instead of calling a remote service.
 * initInterfaceParams stores the parameter object, which send requires and also passes to the DAO
 * with every row. send fills one OutBox with the phone, report flag and optional COM port, then
 * reuses it for each piece from SmsUtil.getContents, changing only the message. send returns 1
 * when each piece is added and -1 when one is not, and sendStatus maps those two codes.
 */
package net.taltevan.isone.modules.sms.impl;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.sms.ISmsInterface;
import net.taltevan.isone.modules.sms.SmsUtil;
import net.taltevan.isone.modules.sms.impl.smscat.OutBox;
import net.taltevan.isone.modules.sms.impl.smscat.SmsCatDAO;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SMScatService implements ISmsInterface {
    private JSONObject params;

    private SmsCatDAO smsCatDAO = new SmsCatDAO();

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
        OutBox outBox = new OutBox();
        outBox.setMbno(jMsg.optString("phone"));

        // report defaults to 1 when it is blank or not all digits. For example, "yes" gives 1 and
        // "0" gives 0.
        if (StringUtils.isNotBlank(this.params.optString("report"))) {
            if (StringUtils.isNumeric(this.params.optString("report"))) {
                outBox.setReport(this.params.optInt("report"));
            } else {
                outBox.setReport(1);
            }
        } else {
            outBox.setReport(1);
        }
        // The COM port is left unset unless comport is a non-blank digit string.
        if (StringUtils.isNotBlank(this.params.optString("comport")) && StringUtils.isNumeric(this.params.optString("comport"))) {
            outBox.setComPort(this.params.optInt("comport"));
        }

        String content = jMsg.optString("message");
        String[] contents = SmsUtil.getContents(content, this.params);
        // Starts at -1, so an empty piece list reports failure.
        int result = -1;
        for (String msg : contents) {
            outBox.setMsg(msg);
            try {
                boolean isOk = smsCatDAO.add(outBox, this.params);
                if (isOk) {
                    result = 1;
                } else {
                    result = -1;
                }
            } catch (Exception e) {
            }
            if (result != 1) {
                break;
            }
        }
        return result;
    }

    @Override
    public boolean sendGroup(JSONArray jMsgs) throws Exception {
        return false;
    }

    @Override
    public long money() throws Exception {

        return 0;
    }

    @Override
    public String sendStatus(int state) {
        // Codes other than -1 and 1 produce the unknown-error text with the code appended.
        String restring = "未知错误:" + state;
        switch (state) {
            case -1:
                restring = "提交失败";
                break;
            case 1:
                restring = "提交成功";
                break;
        }
        return restring;
    }

    @Override
    public List<Map> getSms() {
        return null;
    }
}

/*
 * Sends SMS through an APIClient that initInterfaceParams connects once and that all later calls
 * reuse, so init must run before send, recvSM or recvRPT, and release closes the client. send
 * splits the text with SmsUtil.getContents using the stored params and submits the segments in
 * order, stopping at the first non-zero client code; sendStatus turns that code into text. recvSM
 * and recvRPT poll for incoming messages and delivery reports. sendGroup, money and getSms return
 * fixed values (false, 0 and null).
 */
package net.taltevan.isone.modules.sms.impl;

import com.jasson.im.api.APIClient;
import com.jasson.im.api.MOItem;
import com.jasson.im.api.RPTItem;

import java.util.List;
import java.util.Map;
import java.util.Random;

import net.taltevan.isone.modules.sms.ISmsInterface;
import net.taltevan.isone.modules.sms.SmsUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class JassonSmsService implements ISmsInterface {

    /**
     * Created along with the instance and shared by every method; its state after init decides
     * later results, and sendStatus maps -9 to "not initialised or init failed".
     */
    private APIClient client = new APIClient();
    /**
     * Kept so that send can give the same configuration to SmsUtil.getContents when it splits the
     * text.
     */
    private JSONObject params;
    Random random = new Random();

    @Override
    public void initInterfaceParams(JSONObject jparams) throws Exception {
        this.params = jparams;
        String imIP = jparams.optString("imIP");
        String loginName = jparams.optString("loginName");
        String loginPWD = jparams.optString("loginPWD");
        String apiCode = jparams.optString("apiCode");
        String dbName = jparams.optString("DBName");
        // optString returns an empty string for a missing key, so this branch is what applies the
        // "im" default.
        if (dbName == null || dbName.length() == 0) {
            dbName = "im";
        }
        // init returns 0 on success, and -1 and -7 each get their own console message; any other
        // code is neither logged nor thrown, so the method returns normally even when the
        // connection failed.
        int connectRe = client.init(imIP, loginName, loginPWD, apiCode, dbName);
        if (connectRe == 0) {
            System.out.println("移动短信接口：初始化成功");
        } else if (connectRe == -1) {
            System.out.println("移动短信接口：连接失败");
        } else if (connectRe == -7) {
            System.out.println("移动短信接口：apiID不存在");
        }
    }

    public void release() {
        this.client.release();
    }

    @Override
    public int send(JSONObject jMsg) throws Exception {

        String mobile = jMsg.optString("phone");
        String content = jMsg.optString("message");
        System.out.println(mobile + "使用了移动接口");
        // A blank phone returns 100 before any segment is sent, after the usage line is already
        // printed; sendStatus has no case for 100 and gives an empty string.
        if (mobile == null || mobile.length() == 0) {
            return 100;
        }
        String[] contents = SmsUtil.getContents(content, params);
        // Starts at -1, so if the splitter returns no segments the call returns -1 without sending
        // anything.
        int result = -1;
        long smID = 0;
        for (String msg : contents) {
            // Each segment gets a new random id from 0 to 999, which goes only to sendSM and is
            // not returned to the caller.
            smID = random.nextInt(1000);
            result = this.client.sendSM(mobile, msg, smID);
            // The loop stops at the first failing segment: with three segments and -6 on the
            // second, the third is never sent, the first stays sent, and -6 is returned.
            if (result == 0) {
            } else {
                break;
            }
        }
        return result;
    }

    public String recvSM() {
        MOItem[] mos = this.client.receiveSM();
        int len = 0, i = 0;
        StringBuffer sb = new StringBuffer("");
        // A null array and an empty array get different messages, and each message is both printed
        // and returned.
        if (mos == null) {
            System.out.println("未初始化或接收失败");
            return "未初始化或接收失败";
        }
        if (mos.length == 0) {
            System.out.println("没有MO短信");
            return "没有MO短信";
        }
        len = mos.length;
        // Each incoming message adds one line with its phone number, content and receive time.
        for (; i < len; i++) {
            sb.append("手机号码: ");
            sb.append(mos[i].getMobile() + " ");
            sb.append("短信内容: ");
            sb.append(mos[i].getContent());
            sb.append("MO时间: ");
            sb.append(mos[i].getMoTime());
            sb.append("\n");
        }
        System.out.println(sb.toString());
        return sb.toString();
    }

    public int recvRPT() {
        // Returns only the first report's code; -1 means the array was null or empty.
        RPTItem[] rpts = this.client.receiveRPT();
        int rptCode = -1;
        if (rpts == null) {
            return rptCode;
        }
        int len = rpts.length;
        if (len > 0) {
            rptCode = rpts[0].getCode();
        }
        return rptCode;
    }

    /**
     * Returns 1 for a null array, 2 for an empty one, and otherwise the code of the first report
     * for this id and amount.
     */
    public int recvRPT(long smId, int amount) {
        RPTItem[] rpts = this.client.receiveRPT(smId, amount);
        int len = 0, rptCode = -1;
        if (rpts == null) {
            return 1;
        }
        if (rpts.length == 0) {

            return 2;
        }
        len = rpts.length;
        if (len > 0) {
            rptCode = rpts[0].getCode();
        }
        return rptCode;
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
        // Codes outside 0 to -9 fall through to the default and return an empty string, and that
        // includes the 100 that send returns for a blank phone.
        String status = "";
        switch (state) {
            case 0:
                status = "发送成功";
                break;
            case -1:
                status = "发送失败：连接数据库出错";
                break;
            case -2:
                status = "发送失败：数据库关闭失败";
                break;
            case -3:
                status = "发送失败：数据库插入错误";
                break;
            case -4:
                status = "发送失败：数据库删除错误";
                break;
            case -5:
                status = "发送失败：数据库查询错误";
                break;
            case -6:
                status = "发送失败：参数错误";
                break;
            case -7:
                status = "发送失败：API编码非法";
                break;
            case -8:
                status = "发送失败：参数超长";
                break;
            case -9:
                status = "发送失败：没有初始化或初始化失败";
                break;
            default:
                break;
        }
        return status;
    }

    @Override
    public List<Map> getSms() {
        return null;
    }

}

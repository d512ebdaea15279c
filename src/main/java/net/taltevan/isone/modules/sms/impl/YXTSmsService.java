/*
 * Sends SMS through a form-encoded HTTP gateway and queries an account balance, using
 * configuration stored by initInterfaceParams. send first reserves a unique serial number in the
 * pigeon store. It then posts each piece of text from SmsUtil.getContents through sendMsg under
 * that one serial number, stopping at the first non-zero result. sendMsg parses the gateway's
 * ampersand-separated key=value reply into an integer code, which sendStatus turns into Chinese
 * text; codes -221 to -223 are local transport failures. money hashes credentials with encryption
 * and reads the balance through balance.
 */
package net.taltevan.isone.modules.sms.impl;

import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.taltevan.isone.modules.sms.ISmsInterface;
import net.taltevan.isone.modules.sms.SmsUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class YXTSmsService implements ISmsInterface {
    /**
     * Configuration from initInterfaceParams. Both send and money read it, so it must be set
     * first.
     */
    private JSONObject jparams;

    @Override
    public void initInterfaceParams(JSONObject jparams) throws Exception {
        this.jparams = jparams;
    }

    @Override
    public int send(JSONObject jMsg) throws Exception {
        // A blank url and a blank f fall back to defaults. SpCode, LoginName and Password are
        // passed on even when blank.
        String url = jparams.optString("url");
        if (StringUtils.isBlank(url)) {
            url = "http://www.ums86.com:8899/sms/Api/Send.do";
        }
        String SpCode = jparams.optString("SpCode");
        String LoginName = jparams.optString("LoginName");
        String Password = jparams.optString("Password");

        // ScheduleTime stays empty for every request, and SerialNumber is replaced below by the
        // reserved id.
        String SerialNumber = "";
        String ScheduleTime = "";
        String f = jparams.optString("f");
        if (StringUtils.isBlank(f)) {
            f = "1";
        }
        String UserNumber = jMsg.optString("phone");
        String MessageContent = jMsg.optString("message");

        // serial number: timestamp plus six random digits, regenerated until unused
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss");
        // The id is a 14-digit timestamp followed by six random digits. For example, suffix 482915
        // gives a 20-character id.
        Date date = new Date();
        String timeStr = time.format(date);
        Random random = new Random();
        String randStr = "";
        for (int i = 0; i < 6; i++) {
            String rand = String.valueOf(random.nextInt(10));
            randStr = randStr + rand;
        }
        String idNew = timeStr + randStr;
        // Non-blank stored content means the id is already taken, so the loop draws new random
        // digits. After more than 10000 collisions it also re-reads the clock so the timestamp
        // prefix can move on.
        String oldSms = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(idNew);
        int countTotal = 0;
        while (StringUtils.isNotBlank(oldSms)) {
            randStr = "";
            for (int i = 0; i < 6; i++) {
                String rand = String.valueOf(random.nextInt(10));
                randStr = randStr + rand;
            }
            if (countTotal > 10000) {
                date = new Date();
                timeStr = time.format(date);
            }
            idNew = timeStr + randStr;
            oldSms = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(idNew);
            countTotal++;
        }
        // The id is claimed by saving the phone and message under it and adding it to the
        // serialNumberSms list, so later lookups see it as used.
        JSONObject jMsgNew = new JSONObject();
        jMsgNew.put("id", idNew);
        jMsgNew.put("phone", UserNumber);
        jMsgNew.put("message", MessageContent);
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(idNew, jMsgNew.toString());
        StaticPigeonEngine.pigeon.getListFactory().getList("serialNumberSms", true).add(new SortListObject(idNew, idNew));
        SerialNumber = idNew;

        // Each piece is sent with the same serial number and the same jMsg, so a later piece's
        // description overwrites an earlier one's. If there are no pieces, the method returns 0
        // without contacting the gateway.
        String[] contents = SmsUtil.getContents(MessageContent, jparams);
        int result = 0;
        for (String msg : contents) {
            result = sendMsg(url, SpCode, LoginName, Password, SerialNumber, ScheduleTime, f, UserNumber, msg, jMsg);
            if (result != 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Posts one piece as a GB2312 form and maps the reply to a code. A non-200 status gives -222,
     * and a missing or blank body gives -221. Fewer than two fields or any exception gives -223.
     * Otherwise the gateway's result value is returned, or 20 if neither result nor description
     * appears. Each call builds its own client and shuts it down in finally.
     */
    public int sendMsg(String url, String SpCode, String LoginName, String Password, String SerialNumber, String ScheduleTime, String f, String UserNumber, String msg, JSONObject jMsg) throws RemoteException {

        int result = 0;
        DefaultHttpClient httpclient = null;
        try {

            HttpPost post = new HttpPost(url);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("SpCode", SpCode));
            params.add(new BasicNameValuePair("LoginName", LoginName));
            params.add(new BasicNameValuePair("Password", Password));
            params.add(new BasicNameValuePair("SerialNumber", SerialNumber));
            params.add(new BasicNameValuePair("ScheduleTime", ScheduleTime));
            params.add(new BasicNameValuePair("f", f));
            params.add(new BasicNameValuePair("UserNumber", UserNumber));
            params.add(new BasicNameValuePair("MessageContent", msg));
            post.setEntity(new UrlEncodedFormEntity(params, "GB2312"));
            httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(post);
            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() == 200) {
                if (response.getEntity() != null) {
                    String entityStr = EntityUtils.toString(response.getEntity());
                    if (StringUtils.isNotBlank(entityStr)) {
                        // response is GB2312 text read as ISO-8859-1
                        entityStr = new String(entityStr.getBytes("ISO8859_1"), "GB2312");
                        // Example: the reply result=0&description=ok splits into two fields,
                        // giving result 0 and returnStatus ok. A field whose value contains "="
                        // splits into more than two parts and is ignored. A repeated result takes
                        // its last value, and a non-numeric result throws and becomes -223.
                        String[] entitys = entityStr.split("&");
                        if (entitys.length < 2) {
                            result = -223;
                        } else {
                            int isRight = 0;
                            for (String entity : entitys) {
                                String[] enStr = entity.split("=");
                                if (enStr.length == 2) {
                                    if ("result".equals(enStr[0])) {
                                        result = Integer.parseInt(enStr[1]);
                                        isRight = 1;
                                    }
                                    if ("description".equals(enStr[0])) {
                                        jMsg.put("returnStatus", enStr[1]);
                                        isRight = 1;
                                    }
                                }
                            }
                            if (isRight == 0) {
                                result = 20;
                            }
                        }
                    } else {
                        result = -221;
                    }
                } else {
                    result = -221;
                }
            } else {
                result = -222;
            }
        } catch (Exception e) {
            result = -223;
            e.printStackTrace();
        } finally {
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
        return result;
    }

    /**
     * Returns the lowercase hex MD5 of plain's bytes in the platform default charset, always 32
     * characters. Each signed byte is shifted into 0–255 and zero-padded, so byte -1 becomes 255,
     * written ff, and byte 10 becomes 0a.
     */
    public static String encryption(String plain) throws Exception {
        String re_md5 = new String();
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(plain.getBytes());
        byte b[] = md.digest();
        int i;
        StringBuffer buf = new StringBuffer("");
        for (int offset = 0; offset < b.length; offset++) {
            i = b[offset];
            if (i < 0) i += 256;
            if (i < 16) buf.append("0");
            buf.append(Integer.toHexString(i));
        }
        re_md5 = buf.toString();
        return re_md5;
    }

    @Override
    public boolean sendGroup(JSONArray objects) throws Exception {
        // No group sending; always returns false.
        return false;
    }

    @Override
    public long money() throws Exception {
        // auth is the MD5 of code followed by password, read from different configuration keys
        // than send uses. balance reports every failure as 0, and a negative reply is also turned
        // into 0 here.
        String auth = YXTSmsService.encryption(jparams.optString("code") + jparams.optString("password"));
        int balance = balance(jparams.optString("url"), jparams.optString("uid"), auth);
        if (balance >= 0) {
            return balance;
        }
        return 0;
    }

    @Override
    public String sendStatus(int i) {
        // Codes 0 to 23, except 19, are gateway results, with 20 also set locally when the reply
        // lacks fields. Codes -221 to -223 come from sendMsg. Any other code keeps the default
        // text.
        String msg = "未知错误";
        switch (i) {
            case 0:
                msg = "发送短信成功";
                break;
            case 1:
                msg = "提交参数不能为空";
                break;
            case 2:
                msg = " 账号无效";
                break;
            case 3:
                msg = " 账号密码错误";
                break;
            case 4:
                msg = "预约发送时间无效";
                break;
            case 5:
                msg = "IP不合法";
                break;
            case 6:
                msg = "号码中含有无效号码或不在规定的号段";
                break;
            case 7:
                msg = "内容中含有非法关键字";
                break;
            case 8:
                msg = "内容长度超过上限";
                break;
            case 9:
                msg = "接受号码过多";
                break;
            case 10:
                msg = "黑名单用户";
                break;
            case 11:
                msg = "提交速度太快";
                break;
            case 12:
                msg = "您尚未订购[普通短信业务]，暂不能发送该类信息";
                break;
            case 13:
                msg = "您的[普通短信业务]剩余数量发送不足，暂不能发送该类信息";
                break;
            case 14:
                msg = "流水号格式不正确";
                break;
            case 15:
                msg = " 流水号重复";
                break;
            case 16:
                msg = "超出发送上限";
                break;
            case 17:
                msg = "余额不足";
                break;
            case 18:
                msg = "扣费不成功";
                break;
            case 20:
                msg = "系统错误";
                break;
            case 21:
                msg = "您只能发送联通的手机号码，本次发送的手机号码中包含了非联通的手机号码";
                break;
            case 22:
                msg = "您只能发送移动的手机号码，本次发送的手机号码中包含了非移动的手机号码";
                break;
            case 23:
                msg = "您只能发送电信的手机号码，本次发送的手机号码中包含了非电信的手机号码";
                break;
            case -221:
                msg = "响应为空";
                break;
            case -222:
                msg = "响应失败";
                break;
            case -223:
                msg = "出现响应异常";
                break;
            default:
                break;
        }
        return msg;
    }

    @Override
    public List<Map> getSms() {
        return null;
    }

    /**
     * Posts uid and auth as a GBK form to url with sm appended, then parses the whole body as an
     * integer. A non-200 status, a missing or blank body, a non-numeric body or any exception all
     * give 0, so 0 covers both an empty balance and a failed query.
     */
    private int balance(String url, String uid, String auth) throws RemoteException {
        int result = 0;
        DefaultHttpClient httpclient = null;
        try {
            HttpPost post = new HttpPost(url + "sm");
            post.setHeader("Accept-Language", "zh-cn");
            post.setHeader("Content-Type", "application/x-www-form-urlencoded");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("uid", uid));
            params.add(new BasicNameValuePair("auth", auth));
            post.setEntity(new UrlEncodedFormEntity(params, "GBK"));
            httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(post);
            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() == 200) {
                if (response.getEntity() != null) {
                    String entityStr = EntityUtils.toString(response.getEntity());
                    if (StringUtils.isNotBlank(entityStr)) {
                        result = Integer.parseInt(entityStr);
                    } else {
                        result = 0;
                    }
                } else {
                    result = 0;
                }
            } else {
                result = 0;
            }
        } catch (Exception e) {
            result = 0;
            e.printStackTrace();
        } finally {
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
        return result;
    }
}

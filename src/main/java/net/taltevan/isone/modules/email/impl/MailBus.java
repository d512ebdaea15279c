/*
 * Sends mail through a MailSenderPort web-service client rather than over SMTP directly.
 * initInterfaceParams stores sender, reply-to and credentials and creates the port. send fills a
 * MailInfo from those fields plus recipient, subject and body, calls sendMessage with the
 * credentials, and stores the integer code under retCode. sendStatus turns that code back into
 * text through getStatus.
 */
package net.taltevan.isone.modules.email.impl;

import net.taltevan.isone.modules.email.EmailUtil;
import net.taltevan.isone.modules.email.ISendEmail;
import net.taltevan.isone.modules.email.impl.mailbus.MailInfo;
import net.taltevan.isone.modules.email.impl.mailbus.MailSenderPort;
import net.taltevan.isone.modules.email.impl.mailbus.MailSenderServiceLocator;

import org.json.JSONException;
import org.json.JSONObject;

public class MailBus implements ISendEmail {

    /**
     * Created only while null, so a port assigned before initInterfaceParams is kept.
     */
    public MailSenderPort service = null;

    // 参数
    private String userName;
    private String password;

    private String from;
    private String fromName;

    private String replayTo;
    private String replayToName;

    @Override
    public void initInterfaceParams(JSONObject jparams) throws Exception {
        from = jparams.optString("From");
        fromName = jparams.optString("FromName");

        replayTo = jparams.optString("ReplayTo");
        replayToName = jparams.optString("ReplayToName");

        userName = jparams.optString("userName");
        password = jparams.optString("password");

        if (service == null)
            service = new MailSenderServiceLocator().getMailSenderServicePort();
    }

    @Override
    public JSONObject send(JSONObject jMsg) throws Exception {
        String toEmail = jMsg.optString("toEmail").trim();
        String subj = jMsg.optString("subject");
        String content = "";

        try {
            if (jMsg.isNull("bodyUrl")) {
                content = jMsg.optString("body");
            } else {
                content = EmailUtil.getUrlContent(jMsg.optString("bodyUrl"))
                        .trim();
            }
        } catch (Exception e) {
            throw new Exception("邮件系统出错，设置邮件内容出错。");
        }

        MailInfo mi = getMailInfo();
        mi.setTo(toEmail);
        // The recipient address doubles as the recipient display name.
        mi.setToName(toEmail);
        mi.setSubject(subj);

        mi.setContent(content);

        JSONObject jo = new JSONObject();

        // Only JSONException is caught here; any other exception from sendMessage propagates to
        // the caller of send.
        try {
            int retCode = service.sendMessage(userName, password, mi);
            System.out.println(retCode);
            jo.put("retCode", retCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    @Override
    public String sendStatus(JSONObject jStatus) {
        // optInt yields 0 when retCode is missing; 0 has no case in getStatus, so the result is an
        // empty string.
        int retCode = jStatus.optInt("retCode");
        return getStatus(retCode);
    }

    public MailInfo getMailInfo() {
        MailInfo mi = new MailInfo();
        // These fields are null only before initInterfaceParams; afterwards optString has stored
        // empty strings for missing keys, and those are passed through.
        if (from != null) {
            mi.setFrom(from);
        }
        if (fromName != null) {
            mi.setFromName(fromName);
        }
        if (replayTo != null) {
            mi.setReplayTo(replayTo);
        }
        if (replayToName != null) {
            mi.setReplayToName(replayToName);
        }
        return mi;
    }

    /**
     * Only the codes listed get a text: 1 gives success, the listed negatives give failure with a
     * label; any other code, such as -3 or 0, returns the empty string.
     */
    public String getStatus(int retCode) {
        String status = "";

        switch (retCode) {
            case 1:
                status = "发送成功";
                break;
            case -1:
                status = "发送失败：INTERNAL_ERROR";
                break;
            case -2:
                status = "发送失败：PASSWORD_WRONG";
                break;
            case -4:
                status = "发送失败：MessagingException";
                break;
            case -7:
                status = "发送失败：MailInfoNull";
                break;
            case -8:
                status = "发送失败：MailContentTooBig";
                break;
            case -9:
                status = "发送失败：SmtpServerEmpty";
                break;
            case -10:
                status = "发送失败：BounceAccountEmpty";
                break;
            default:
                break;
        }

        return status;
    }
}

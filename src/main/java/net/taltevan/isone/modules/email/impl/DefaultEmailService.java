/*
 * Sends one HTML email per request through Apache Commons Email, using SMTP settings that
 * initInterfaceParams loads into the shared mailBean field, so that call must come first. send
 * copies recipient, subject, body and attachments from the request JSON onto the bean and hands it
 * to the static sendMail, which sets up the connection and sender and then delivers. Failures
 * inside sendMail become a status text in the returned JSON rather than an exception, and
 * sendStatus reads that text back with a fallback.
 */
package net.taltevan.isone.modules.email.impl;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeUtility;

import net.taltevan.isone.modules.email.EmailUtil;
import net.taltevan.isone.modules.email.ISendEmail;
import net.taltevan.isone.modules.email.bean.EmailBean;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.HtmlEmail;
import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultEmailService implements ISendEmail {

    /**
     * Holds both the server settings and the current message; each send overwrites its recipient,
     * subject and body.
     */
    EmailBean mailBean;

    public void initInterfaceParams(JSONObject jparams) throws Exception {
        mailBean = EmailUtil.convertJSON2Bean(jparams);
    }

    public JSONObject send(JSONObject jMail) throws Exception {
        try {
            String to = StringUtils.trim(jMail.optString("toEmail"));
            mailBean.setTo(to);
        } catch (Exception e) {
            throw new Exception("邮件系统出错，设置收件人地址出错。");
        }
        String subject = StringUtils.trim(jMail.optString("subject"));
        mailBean.setSubject(subject);

        try {
            String body = "";
            if (jMail.isNull("bodyUrl")) {
                // A null or absent bodyUrl means an inline body; if body is missing too, getString
                // throws, and the catch below reports it as a content error.
                body = jMail.getString("body");
            } else {
                body = EmailUtil.getUrlContent(jMail.getString("bodyUrl")).trim();
            }
            mailBean.setBody(body);
        } catch (Exception e) {
            throw new Exception("邮件系统出错，设置邮件内容出错。");
        }

        JSONArray attaches = jMail.optJSONArray("attaches");
        if (attaches != null && attaches.length() > 0) {
            Map<String, String> map = new HashMap<String, String>();
            for (int i = 0; i < attaches.length(); i++) {
                JSONObject jAttach = attaches.optJSONObject(i);
                // Keyed by name, so two attachments with the same name keep only the last URL.
                map.put(jAttach.optString("name"), jAttach.optString("url"));
            }
            mailBean.setAttaches(map);
        }

        JSONObject jo = new JSONObject();
        try {
            sendMail(mailBean);
            jo.put("status", "发送成功");
        } catch (Exception e) {
            jo.put("status", "邮件服务出错或者用户密码错误!");
            e.printStackTrace();
        }
        return jo;
    }

    public String sendStatus(JSONObject jStatus) {
        String status = jStatus.optString("status");
        if (status != null && !"".equals(status.trim())) {
            return status;
        } else {
            // optString gives an empty string for a missing status, so missing and blank both fall
            // back to the failure text.
            return "发送失败";
        }
    }

    /**
     * 发送消息
     * @param mailBean
     * @return
     * @throws Exception
     */
    public static String sendMail(EmailBean mailBean) throws Exception {
        HtmlEmail email = new HtmlEmail();

        email.setCharset("UTF-8");
        email.setHostName(mailBean.getMailServerIP());
        email.setAuthenticator(new DefaultAuthenticator(mailBean.getLoginId(), mailBean.getUserPassword()));
        if (StringUtils.isNotBlank(mailBean.getSmtpPort())) {
            try {
                email.setSmtpPort(Integer.parseInt(StringUtils.trim(mailBean.getSmtpPort())));
            } catch (Exception e) {
                throw new Exception("Mail System Error: invalid SMTP port: " + mailBean.getSmtpPort());
            }
        }
        // With no recipient nothing is sent and null is returned.
        if (StringUtils.isBlank(mailBean.getTo())) {
            return null;
        }
        List<String> toList = null;
        if (mailBean.getTo().contains(",")) {
            String[] toArray = mailBean.getTo().split(",");
            toList = Arrays.asList(toArray);
        } else {
            String[] toArray = mailBean.getTo().split(";");
            toList = Arrays.asList(toArray);
        }
        for (String receive : toList) {
            email.addTo(receive);
        }

        email.setTLS(mailBean.getTls());

        String fromName = mailBean.getFormName();
        email.setFrom(mailBean.getForm(), fromName);

        email.setSubject(mailBean.getSubject());
        if (mailBean.getAttaches() != null && mailBean.getAttaches().size() > 0) {
            for (String name : mailBean.getAttaches().keySet()) {
                URL url = new URL(mailBean.getAttaches().get(name));
                // The name is MIME-encoded so non-ASCII names survive in headers; a URL string
                // that does not parse stops the send.
                email.attach(url, MimeUtility.encodeText(name), "");
            }
        }
        email.setHtmlMsg(mailBean.getBody());
        String result = "";
        try {
            result = email.send();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Mail System Error: Possible reasons:\n" +
                    "1. User name or password is wrong 2.\n" + "Can not connect to the server\n" + "3. Mail server error");
        }

    }
}

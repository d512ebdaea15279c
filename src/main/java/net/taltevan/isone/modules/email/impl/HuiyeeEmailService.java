/*
 * Sends HTML mail over authenticated SMTP with JavaMail. initInterfaceParams must run first: it
 * copies the JSON settings into fields and builds the Session whose authenticator supplies the
 * stored credentials. send then resolves the body, either inline or fetched from a URL, and builds
 * a MimeMessage through prepareEmail. It sends that message on one Transport kept across calls and
 * returns JSON holding a status text, which sendStatus reads back.
 */
package net.taltevan.isone.modules.email.impl;

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import net.taltevan.isone.modules.email.EmailUtil;
import net.taltevan.isone.modules.email.ISendEmail;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class HuiyeeEmailService implements ISendEmail {
    private Session mailSession;
    private String userName;
    private String password;

    private String from;
    private String fromName;

    private String replayTo;
    private String replayToName;

    private String host;
    /**
     * Defaults to 25 and is replaced only when the params carry a non-blank port.
     */
    private String port = "25";

    private Transport transport;

    @Override
    public void initInterfaceParams(JSONObject jparams) throws Exception {
        userName = jparams.optString("userName");
        password = jparams.optString("password");

        from = jparams.optString("From");
        fromName = jparams.optString("FromName");

        replayTo = jparams.optString("ReplayTo");
        replayToName = jparams.optString("ReplayToName");

        host = jparams.optString("host");

        if (StringUtils.isNotBlank(jparams.optString("port"))) {
            port = jparams.optString("port");
        }

        Properties prop = System.getProperties();
        if (prop == null)
            prop = new Properties();

        // With mail.smtp.auth set to true, JavaMail asks the authenticator for credentials when
        // connecting; host and port here are what the no-argument connect in openTransport uses.
        Properties props = new Properties();
        props.put("mail.smtp.user", userName);
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", port);
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.socketFactory.port", port);

        try {
            // The inner authenticator reads the userName and password fields when it is asked, not
            // when it is created.
            Authenticator auth = new SMTPAuthenticator();
            mailSession = Session.getInstance(props, auth);
        } catch (Exception ex) {
            System.out.println("could not initialize the email sender");
            throw ex;
        }
    }

    @Override
    public JSONObject send(JSONObject jMsg) throws Exception {
        String toEmail = jMsg.optString("toEmail").trim();
        String subj = jMsg.optString("subject");
        String content = "";
        try {
            // isNull is true both for a missing key and for JSON null, so the inline body is used
            // unless bodyUrl holds a value; any failure is replaced by a generic exception and the
            // original cause is dropped.
            if (jMsg.isNull("bodyUrl")) {
                content = jMsg.optString("body");
            } else {
                content = EmailUtil.getUrlContent(jMsg.optString("bodyUrl"))
                        .trim();
            }
        } catch (Exception e) {
            throw new Exception("邮件系统出错，设置邮件内容出错。");
        }

        JSONObject jo = new JSONObject();
        MimeMessage mm = prepareEmail(toEmail, subj, content);
        // Updates the message headers before it is handed to the transport.
        mm.saveChanges();
        try {
            // The transport is opened on first use and reopened only after it has disconnected, so
            // later sends reuse the same connection.
            if (transport == null || !transport.isConnected()) {
                openTransport();
            }
            transport.sendMessage(mm, mm.getAllRecipients());
            jo.put("status", "发送成功");
        } catch (Exception x) {
            jo.put("status", "邮件服务出错或者用户密码错误!");
            x.printStackTrace();
        }
        return jo;
    }

    private MimeMessage prepareEmail(String toEmail, String subj, String content)
            throws Exception {
        // prepare the email so it can be sent
        MimeMessage mm = new MimeMessage(mailSession);
        // gb2312 encodes the personal names and the subject, while the body is declared as GBK
        // below.
        String subencoder = "gb2312";

        String encoded = "base64";

        // The display name is attached only when fromName is non-blank; otherwise the bare address
        // is used.
        if (StringUtils.isNotBlank(fromName)) {
            InternetAddress fromAddress = new InternetAddress(from, fromName,
                    subencoder);
            mm.setFrom(fromAddress);
        } else {
            InternetAddress fromAddress = new InternetAddress(from);
            mm.setFrom(fromAddress);
        }

        InternetAddress replyToAddress = new InternetAddress(replayTo,
                replayToName);

        mm.setReplyTo(new Address[] { replyToAddress });

        // recipient entry in "address:personal" form
        String[] tos = { toEmail + ":" + toEmail };

        // get the Address[] of the recipients
        Address[] to = getAddresses(tos);

        // now add the Address array to the Message object
        mm.addRecipients(MimeMessage.RecipientType.TO, to);

        // set the message headers
        mm.addHeader("Content-Transfer-Encoding", encoded);

        // set the message properties
        mm.setSentDate(new java.util.Date());
        mm.setSubject(subj, subencoder);

        mm.setContent(content, "text/html; charset=GBK");
        return mm;
    }

    private Address[] getAddresses(String[] address) throws Exception {
        Address[] a = new Address[address.length];

        String encoder = "gb2312";

        for (int i = 0; i < address.length; i++) {
            String[] ads = address[i].split(":");

            Address ad = ads.length == 2 ? new InternetAddress(ads[0], ads[1],
                    encoder) : new InternetAddress(ads[0]);

            a[i] = ad;
        }

        return a;
    }

    /**
     * connect() with no arguments takes host, port and user from the session properties and the
     * password from the authenticator.
     */
    private void openTransport() throws Exception {
        transport = mailSession.getTransport("smtp");
        transport.connect();
    }

    private class SMTPAuthenticator extends javax.mail.Authenticator {
        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(userName, password);
        }
    }

    @Override
    public String sendStatus(JSONObject jStatus) {
        String status = jStatus.optString("status");
        // A missing status comes back from optString as an empty string, so it falls through to
        // the failure text.
        if (status == null || "".equals(status.trim())) {
            status = "发送失败";
        }

        return status;
    }

}

/*
 * Both public methods call one private send that differs only in the content type passed. The text
 * method is an instance method and the HTML one is static. send builds JavaMail session properties
 * from MailSenderInfo, attaches an authenticator only when validation is on, composes a
 * single-recipient MimeMessage and sends it with Transport.send.
 */
package net.taltevan.isone.modules.email.impl.simplemailutil;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one mail over SMTP with javax.mail, as plain text or as HTML. Returns false when the
 * message could not be built or sent.
 */
public class SimpleMailSender {

    public boolean sendTextMail(MailSenderInfo mailInfo) {
        return send(mailInfo, "text/plain;charset=UTF-8");
    }

    public static boolean sendHtmlMail(MailSenderInfo mailInfo) {
        return send(mailInfo, "text/html;charset=UTF-8");
    }

    private static boolean send(MailSenderInfo mailInfo, String contentType) {
        Properties props = new Properties();
        // Properties rejects null values, so the host and port must be non-null. Otherwise a
        // NullPointerException is thrown here, outside the try, instead of send returning false.
        props.put("mail.smtp.host", mailInfo.getMailServerHost());
        props.put("mail.smtp.port", mailInfo.getMailServerPort());
        props.put("mail.smtp.auth", mailInfo.isValidate() ? "true" : "false");
        Authenticator authenticator = null;
        if (mailInfo.isValidate()) {
            // The credentials are copied into final locals so that the anonymous authenticator can
            // capture them.
            final String userName = mailInfo.getUserName();
            final String password = mailInfo.getPassword();
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(userName, password);
                }
            };
        }
        try {
            // Session.getInstance creates a new session on each call instead of sharing the
            // default one, so each mail uses only its own settings.
            Message mailMessage = new MimeMessage(Session.getInstance(props, authenticator));
            mailMessage.setFrom(new InternetAddress(mailInfo.getFromAddress()));
            mailMessage.setRecipient(Message.RecipientType.TO, new InternetAddress(mailInfo.getToAddress()));
            mailMessage.setSubject(mailInfo.getSubject());
            mailMessage.setSentDate(new Date());
            mailMessage.setContent(mailInfo.getContent(), contentType);
            // Transport.send connects, sends and closes in one call.
            Transport.send(mailMessage);
            return true;
        } catch (MessagingException ex) {
            ex.printStackTrace();
        }
        return false;
    }
}

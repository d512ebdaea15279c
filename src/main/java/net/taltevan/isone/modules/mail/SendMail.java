/*
 * Sends one MailBean as an HTML email through commons-email's HtmlEmail, logging in to the bean's
 * server with its login ID and password. The SMTP port is optional. A bad port or a failed send is
 * turned into a generic Exception with an English message.
 */
package net.taltevan.isone.modules.mail;

import net.taltevan.isone.modules.mail.bean.MailBean;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.HtmlEmail;

public class SendMail {
    public static void sendMail(MailBean sendEmail) throws Exception {
        HtmlEmail email = new HtmlEmail();
        email.setHostName(sendEmail.getMailServerIP());
        email.setAuthenticator(new DefaultAuthenticator(sendEmail.getLoginId() , sendEmail.getUserPassword()));
        if(StringUtils.isNotBlank(sendEmail.getSmtpPort())){
            try{
                // The value is trimmed, so " 465 " parses; text that isn't numeric is reported
                // with its raw value.
                email.setSmtpPort(Integer.parseInt(StringUtils.trim(sendEmail.getSmtpPort())));
            }catch(Exception e){
                throw new Exception("Mail System Error: invalid SMTP port: " + sendEmail.getSmtpPort());
            }
        }
        email.setTLS(sendEmail.getTls()); // 设置TLS加密
        // The sender header is the login account; the bean's from address and name aren't read in
        // this method.
        email.setFrom(sendEmail.getLoginId());
        email.setSubject(sendEmail.getSubject());
        email.addTo(sendEmail.getTo());
        email.setCharset("UTF-8");
        email.setHtmlMsg(sendEmail.getBody());
        try{
            email.send();
        }catch (Exception e)
        {
            // The stack trace goes to standard error, and the exception thrown next doesn't carry
            // the original as its cause.
            e.printStackTrace();
            throw new Exception("Mail System Error: Possible reasons:\n" +
				"1. User name or password is wrong 2.\nCan not connect to the server\n" +
				"3. Mail server error");
        }
    }
}

/*
 * Plain holder for SMTP connection, login and message fields, with a getter and setter for each.
 * SimpleMailSender reads these fields to build the session properties and the message. The port is
 * the only field with a default.
 */
package net.taltevan.isone.modules.email.impl.simplemailutil;

/**
 * SMTP server, account and content of one mail sent by SimpleMailSender.
 */
public class MailSenderInfo {
    private String mailServerHost;
    /**
     * A caller that never sets the port gets "25" in mail.smtp.port.
     */
    private String mailServerPort = "25";
    /**
     * When false, SimpleMailSender sets mail.smtp.auth to "false" and attaches no authenticator,
     * so userName and password are not used.
     */
    private boolean validate;
    private String userName;
    private String password;
    /**
     * SimpleMailSender parses both addresses with InternetAddress. A malformed address makes
     * sending return false.
     */
    private String fromAddress;
    private String toAddress;
    private String subject;
    /**
     * Sent under the content type SimpleMailSender chooses, plain text or HTML, both in UTF-8.
     */
    private String content;

    public String getMailServerHost() {
        return mailServerHost;
    }

    public void setMailServerHost(String mailServerHost) {
        this.mailServerHost = mailServerHost;
    }

    public String getMailServerPort() {
        return mailServerPort;
    }

    public void setMailServerPort(String mailServerPort) {
        this.mailServerPort = mailServerPort;
    }

    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

package net.taltevan.isone.modules.mail.bean;

/**
 * SMTP settings and content of one queued mail sent by SendMail.
 */
public class MailBean {
    private String form;
    private String name;
    private String loginId;
    private String userPassword;
    private String mailServerIP;
    private String smtpPort;
    private boolean tls;
    private String to;
    private String subject;
    private String body;

    public void setForm(String form) {
        this.form = form;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getMailServerIP() {
        return mailServerIP;
    }

    public void setMailServerIP(String mailServerIP) {
        this.mailServerIP = mailServerIP;
    }

    public String getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(String smtpPort) {
        this.smtpPort = smtpPort;
    }

    public boolean getTls() {
        return tls;
    }

    public void setTls(boolean tls) {
        this.tls = tls;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}

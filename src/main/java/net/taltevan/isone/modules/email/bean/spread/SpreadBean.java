/*
 * Plain holder with one getter and one setter per field and no checks or defaults, so every field
 * starts null until it is set.
 */
package net.taltevan.isone.modules.email.bean.spread;

/**
 * Account and content of one mail sent through the Spread web service.
 */
public class SpreadBean {
    /**
     * loginEmail and password form the account used to call the service. They are kept apart from
     * the from address and the from name put on the mail.
     */
    private String loginEmail;
    private String password;
    private String from;
    private String fromName;
    /**
     * Because this field is named _to, its accessors are get_to and set_to rather than getTo and
     * setTo, and callers must use those names.
     */
    private String _to;
    private String subject;
    private String content;

    public String getLoginEmail() {
        return loginEmail;
    }

    public void setLoginEmail(String loginEmail) {
        this.loginEmail = loginEmail;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String get_to() {
        return _to;
    }

    public void set_to(String _to) {
        this._to = _to;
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

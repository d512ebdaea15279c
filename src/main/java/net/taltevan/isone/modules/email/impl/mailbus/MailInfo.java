/*
 * Plain holder with a getter and setter for each of its eight string fields and no logic, so all
 * fields start null. MailSenderServicePortBindingStub.sendMessage passes an instance as the
 * mail_info argument of its remote call.
 */
package net.taltevan.isone.modules.email.impl.mailbus;

/**
 * One mail handed to the mail bus service.
 */
public class MailInfo {
    private String from;
    private String fromName;
    /**
     * These two fields are paired like the sender and recipient pairs: an address field and a
     * separate name field, each with its own accessors.
     */
    private String replayTo;
    private String replayToName;
    /**
     * No field is checked, so an unset recipient is sent as null.
     */
    private String to;
    private String toName;
    private String subject;
    private String content;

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

    public String getReplayTo() {
        return replayTo;
    }

    public void setReplayTo(String replayTo) {
        this.replayTo = replayTo;
    }

    public String getReplayToName() {
        return replayToName;
    }

    public void setReplayToName(String replayToName) {
        this.replayToName = replayToName;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getToName() {
        return toName;
    }

    public void setToName(String toName) {
        this.toName = toName;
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

package net.taltevan.isone.modules.sms.impl.ctc.quick;

/**
 * One outgoing message of the quick SMS web service: the text and the receiving phone number.
 */
public class MtNewMessage implements java.io.Serializable {
    private String content;
    private String phoneNumber;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}

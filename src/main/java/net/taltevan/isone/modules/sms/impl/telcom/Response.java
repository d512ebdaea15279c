package net.taltevan.isone.modules.sms.impl.telcom;

/**
 * Reply of sendSms: the gateway's return code, "0" when the message was accepted.
 */
public class Response implements java.io.Serializable {
    private String returncode;

    public String getReturncode() {
        return returncode;
    }

    public void setReturncode(String returncode) {
        this.returncode = returncode;
    }
}

package net.taltevan.isone.openwebservice.product;

/**
 * Reply of the red-flag sales web service: an error code (1 when the sale went through; the one-card jobs read 0 and -1
 * as not done) and its text.
 */
public class RedFlagEntity implements java.io.Serializable {
    private int errorCode;
    private String errorText;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }
}

package net.taltevan.isone.openwebservice.product;

/**
 * Reply of the red-flag sales web service: an error code (0 when the call worked) and its text.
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

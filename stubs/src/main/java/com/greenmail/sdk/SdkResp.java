/* Stand-in for the GreenMail mail-sending SDK (not served by Maven Central): only the members this project calls. */
package com.greenmail.sdk;

public class SdkResp {
    private final boolean success;
    private final String message;

    public SdkResp(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}

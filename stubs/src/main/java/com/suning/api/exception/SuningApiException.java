/* Stand-in for the Suning open SDK (not served by Maven Central): only the members this project calls. */
package com.suning.api.exception;

/** The call could not be made. */
public class SuningApiException extends Exception {

    public SuningApiException(String message) {
        super(message);
    }

    public SuningApiException(Throwable cause) {
        super(cause);
    }
}

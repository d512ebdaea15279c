/* Stand-in for the UMPay mobile payment client (not served by Maven Central): only the members this project calls. */
package com.umpay.mpay;

public class SignEncException extends Exception {
    public SignEncException(String message, Throwable cause) {
        super(message, cause);
    }
}

/* Stand-in for the ChinaUMS pay API (not served by Maven Central): only the members this project calls. */
package com.chinaums.pay.api;

public class PayException extends Exception {
    private final String code;

    public PayException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

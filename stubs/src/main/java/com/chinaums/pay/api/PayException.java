/* Stand-in for the ChinaUMS pay API (not served by Maven Central): only the members this project calls. */
package com.chinaums.pay.api;

public class PayException extends Exception {
    public PayException(String code, String message) {
        super(message);
    }
}

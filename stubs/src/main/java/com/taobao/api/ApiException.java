/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api;

/** The call could not be made or its reply could not be read. */
public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }

    public ApiException(Throwable cause) {
        super(cause);
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk;

public class JdException extends Exception {
    public JdException(String message, Throwable cause) {
        super(message, cause);
    }
}

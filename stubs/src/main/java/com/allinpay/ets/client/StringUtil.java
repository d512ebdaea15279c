/* Stand-in for the Allinpay ETS client (not served by Maven Central): only the members this project calls. */
package com.allinpay.ets.client;

public class StringUtil {
    /** Appends "name=value&amp;" when the value is not empty. */
    public static void appendSignPara(StringBuffer buf, String name, String value) {
        if (value != null && !value.isEmpty()) {
            buf.append(name).append('=').append(value).append('&');
        }
    }

    /** Appends the closing "name=value". */
    public static void appendLastSignPara(StringBuffer buf, String name, String value) {
        buf.append(name).append('=').append(value);
    }
}

/* Stand-in for the JD open platform SDK (not served by Maven Central): only the members this project calls. */
package com.jd.open.api.sdk.response;

/** Shared base of the responses: the reply's code ("0" on success) and its message. */
public abstract class AbstractResponse {
    private String code;
    private String msg;
    private String zhDesc;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg != null ? msg : zhDesc;
    }
}

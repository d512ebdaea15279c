/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api;

/** The reply to a TOP API call; the error fields are set when the server answers with an error. */
public abstract class TaobaoResponse {

    private String errorCode;
    private String msg;
    private String subCode;
    private String subMsg;

    public String getErrorCode() {
        return errorCode;
    }

    public String getMsg() {
        return msg;
    }

    public String getSubCode() {
        return subCode;
    }

    public String getSubMsg() {
        return subMsg;
    }
}

/* Stand-in for the maker's is1pay API library (not served by any registry): only the members this project calls. */
package net.taltevan.is1pay.api.bean;

public class ResultStatus {
    private boolean success;
    private int errorCode;
    private String msg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}

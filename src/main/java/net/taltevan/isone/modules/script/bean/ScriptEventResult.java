package net.taltevan.isone.modules.script.bean;

/**
 * Bound as "result" while an order event script runs: the script sets desc to describe what it
 * did, or exception to fail.
 */
public class ScriptEventResult {

    private String desc;
    private String exception;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }
}

package net.taltevan.isone.modules.script.bean;

/**
 * Bound as "result" while a display script runs: the script sets the text to show in info.
 */
public class ShowScriptResult {

    private String info;

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}

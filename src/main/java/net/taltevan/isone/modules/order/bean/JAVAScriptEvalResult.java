/*
 * Holds a single boolean match flag behind a getter and setter.
 */
package net.taltevan.isone.modules.order.bean;

public class JAVAScriptEvalResult {

    private boolean match;

    public boolean isMatch() {
        return match;
    }

    public void setMatch(boolean match) {
        this.match = match;
    }
}

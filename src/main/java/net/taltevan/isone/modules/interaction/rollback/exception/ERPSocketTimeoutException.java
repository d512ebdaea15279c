/*
 * A checked exception with the usual three constructors whose toString builds an HTML-style text:
 * the standard exception line, then each stack frame, each one followed by a "<BR/>" break.
 */
package net.taltevan.isone.modules.interaction.rollback.exception;

public class ERPSocketTimeoutException extends Exception {

    public ERPSocketTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    public ERPSocketTimeoutException(String msg) {
        super(msg);
    }

    public ERPSocketTimeoutException() {
        super();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Any exception while building the text is only printed, and whatever was appended so far
        // is still returned.
        try {
            sb.append(super.toString()).append("<BR/>");
            StackTraceElement[] steArray = this.getStackTrace();
            for (StackTraceElement ste : steArray) {
                sb.append(ste.toString());
                sb.append("<BR/>");
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return sb.toString();
    }
}

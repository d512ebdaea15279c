/*
 * Renders an exception and its stack frames as one string, with <BR/> after each entry for HTML
 * display; a null exception gives a fixed message.
 */
package net.taltevan.isone.modules.order;

public class ExceptionUtil {

    public static String getStackMsg(final Exception ex) {
        if (ex == null) {
            return "Exception object is null.";
        }
        StringBuilder sb = new StringBuilder();
        try {
            // Only the top-level exception's own frames are listed, and its causes are not
            // appended.
            sb.append(ex.toString()).append("<BR/>");
            final StackTraceElement[] steArray = ex.getStackTrace();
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

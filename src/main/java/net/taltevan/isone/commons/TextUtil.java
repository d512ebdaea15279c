package net.taltevan.isone.commons;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text clean-up for user content and money display.
 */
public class TextUtil {

    private static final Pattern SCRIPT = Pattern.compile("<script[^>]*>.*?(</script\\s*>|$)|<script[^>]*>?",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    /** The text with every script element, open or closed, removed; null stays null. */
    public static String filterScript(String text) {
        if (text == null) {
            return null;
        }
        return SCRIPT.matcher(text).replaceAll("");
    }

    /** The text with its script elements removed and every other tag replaced by replacement. */
    public static String cleanHTML(String html, String replacement) {
        if (html == null) {
            return null;
        }
        return TAG.matcher(filterScript(html)).replaceAll(Matcher.quoteReplacement(replacement));
    }

    /** HTML as JavaScript statements that write it into the page, one document.writeln per line. */
    public static String getJavascriptFromHtml(String html) {
        StringBuilder sb = new StringBuilder();
        for (String line : html.split("\r?\n")) {
            sb.append("document.writeln(\"");
            for (char c : line.toCharArray()) {
                switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '/': sb.append("\\/"); break;
                case '\r': break;
                default: sb.append(c);
                }
            }
            sb.append("\");\n");
        }
        return sb.toString();
    }

    /** An amount in fen as yuan with two decimals, e.g. 1234 gives "12.34". */
    public static String getMoneyString(long fen) {
        return getMoneyString(BigDecimal.valueOf(fen));
    }

    /** An amount in fen as yuan with two decimals, e.g. 1234 gives "12.34". */
    public static String getMoneyString(BigDecimal fen) {
        return fen.movePointLeft(2).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}

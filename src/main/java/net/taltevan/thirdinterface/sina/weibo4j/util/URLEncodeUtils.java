package net.taltevan.thirdinterface.sina.weibo4j.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL encoding in UTF-8.
 */
public class URLEncodeUtils {

    /**
     * Encodes a value for use in a query string; null gives "".
     */
    public static String encodeURL(String url) {
        if (url == null) {
            return "";
        }
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

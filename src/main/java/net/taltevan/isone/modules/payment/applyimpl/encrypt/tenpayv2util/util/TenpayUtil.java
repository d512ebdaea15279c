/*
 * Helpers for request fields: a timestamp string and a lenient integer parse.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 财付通工具
 */
public class TenpayUtil {

    /**
     * 当前时间，格式yyyyMMddHHmmss
     */
    public static String getCurrTime() {
        // Uses the JVM default time zone, and creates a new formatter on each call rather than
        // sharing one SimpleDateFormat.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /**
     * 转为int，不是整数时返回0
     */
    public static int toInt(String str) {
        try {
            // A null string fails on trim and yields 0, as do '1.5' and out-of-range text such as
            // 3000000000; ' 12 ' yields 12.
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}

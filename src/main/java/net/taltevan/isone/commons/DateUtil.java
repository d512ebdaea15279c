package net.taltevan.isone.commons;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Date formatting and parsing. "Long" dates are "yyyy-MM-dd HH:mm:ss", "short" dates "yyyy-MM-dd";
 * both sort as text in time order, which the search indexes rely on.
 */
public class DateUtil {

    public static final String LONG_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final String SHORT_PATTERN = "yyyy-MM-dd";

    public static String getStringDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String getStringDate(long time, String pattern) {
        return getStringDate(new Date(time), pattern);
    }

    public static String getLongDate(Date date) {
        return getStringDate(date, LONG_PATTERN);
    }

    public static String getLongDate(long time) {
        return getStringDate(time, LONG_PATTERN);
    }

    /** Formats a time given as milliseconds in text; blank or non-numeric text gives defaultValue. */
    public static String getLongDate(String time, String defaultValue, String pattern) {
        if (StringUtils.isBlank(time) || !StringUtils.isNumeric(time.trim())) {
            return defaultValue;
        }
        return getStringDate(Long.parseLong(time.trim()), pattern);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss", or milliseconds given as text (stored times); other text throws
     * IllegalArgumentException.
     */
    public static Timestamp getLongDate(String date) {
        if (StringUtils.isNotBlank(date) && StringUtils.isNumeric(date.trim())) {
            return new Timestamp(Long.parseLong(date.trim()));
        }
        return new Timestamp(parse(date, LONG_PATTERN).getTime());
    }

    public static String getLongDateTime(long time) {
        return getLongDate(time);
    }

    public static String getShortDate(Date date) {
        return getStringDate(date, SHORT_PATTERN);
    }

    public static String getShortDate(long time) {
        return getStringDate(time, SHORT_PATTERN);
    }

    public static long getNowTime() {
        return System.currentTimeMillis();
    }

    /** Parses "yyyy-MM-dd HH:mm:ss" to milliseconds; other text throws IllegalArgumentException. */
    public static long getStringTime(String date) {
        return parse(date, LONG_PATTERN).getTime();
    }

    /** Parses "yyyy-MM-dd HH:mm:ss" to milliseconds, 0 when the text does not parse. */
    public static long getLongTime(String date) {
        return getLongTime(date, LONG_PATTERN);
    }

    /** Parses date in the pattern to milliseconds, 0 when the text does not parse. */
    public static long getLongTime(String date, String pattern) {
        try {
            return parse(date, pattern).getTime();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** The date in the pattern, or null when the text does not parse. */
    public static Date getDateFormatByString(String date, String pattern) {
        try {
            return parse(date, pattern);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The date in the pattern as a Timestamp, or null when the text does not parse. */
    public static Timestamp getDateTimeFormatByString(String date, String pattern) {
        Date d = getDateFormatByString(date, pattern);
        return d == null ? null : new Timestamp(d.getTime());
    }

    /** A duration as text, e.g. "1天2小时3分钟4秒"; leading zero units are left out. */
    public static String getTimeByMillisecond(long millis) {
        long seconds = millis / 1000;
        long days = seconds / 86400;
        long hours = seconds % 86400 / 3600;
        long minutes = seconds % 3600 / 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append("天");
        }
        if (sb.length() > 0 || hours > 0) {
            sb.append(hours).append("小时");
        }
        if (sb.length() > 0 || minutes > 0) {
            sb.append(minutes).append("分钟");
        }
        return sb.append(seconds % 60).append("秒").toString();
    }

    /** Every day of the month that holds the time, as "yyyy-MM-dd". */
    public static List<String> getDaysOfMonthByTime(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        List<String> list = new ArrayList<String>(days);
        for (int i = 1; i <= days; i++) {
            cal.set(Calendar.DAY_OF_MONTH, i);
            list.add(getShortDate(cal.getTime()));
        }
        return list;
    }

    private static Date parse(String date, String pattern) {
        if (StringUtils.isBlank(date)) {
            throw new IllegalArgumentException("empty date");
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setLenient(false);
        try {
            return sdf.parse(date.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("date '" + date + "' is not in pattern " + pattern, e);
        }
    }
}

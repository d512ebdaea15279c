package net.taltevan.isone.modules.orderfinancial.util;

import java.util.Calendar;

/**
 * Calendar helpers for the financial cache keys (yyyy, yyyyMM, yyyyMMdd, yyyyMMddHH).
 */
public class OrderFinancialDateUtil {

    /**
     * The number of days in the month (1 to 12) of the year.
     */
    public static int getMonthDays(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, 1);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Two digits, e.g. 5 gives "05" and 12 gives "12".
     */
    public static String getDecadeStr(int number) {
        return number < 10 ? "0" + number : String.valueOf(number);
    }
}

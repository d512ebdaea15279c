/*
 * Checks how OrderFinancialTimeResolver splits a begin-to-end range into whole months, days and
 * hours, plus the exact slices left over at the edges. The time helper builds local-time
 * milliseconds, and resolve builds a resolver and runs its analysis before any list is read. Each
 * test then compares the resolver's month, day and hour lists, or its real-time slices, with the
 * ranges expected.
 */
package net.taltevan.isone.modules.orderfinancial.bean;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

/**
 * The financial sums split a time range into cached whole years, months, days and hours; the days
 * of each month come from OrderFinancialDateUtil.
 */
public class OrderFinancialTimeResolverTest {

    /**
     * Takes a 1-based month and passes month - 1, because Calendar counts months from 0. clear()
     * first zeroes seconds and milliseconds, so the same arguments always give the same millis.
     */
    private static long time(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day, hour, minute);
        return cal.getTimeInMillis();
    }

    /**
     * The month, day, hour and slice lists are read only after analysisTimeCondition has run on
     * the range.
     */
    private static OrderFinancialTimeResolver resolve(long begin, long end) {
        OrderFinancialTimeResolver resolver = new OrderFinancialTimeResolver(begin, end);
        resolver.analysisTimeCondition();
        return resolver;
    }

    @Test
    public void wholeDaysAcrossMonthAndYearEnds() {
        // February 2024 has 29 days
        OrderFinancialTimeResolver r = resolve(time(2024, 2, 27, 10, 30), time(2024, 3, 2, 5, 15));
        // The 27th from 10:30 and 2 March before 5:15 are only partly covered, so just the three
        // whole days between them are listed, with 29 February included for 2024.
        assertEquals(Arrays.asList("20240228", "20240229", "20240301"), r.getDayList());
        assertEquals(0, r.getMonthList().size());

        r = resolve(time(2023, 11, 29, 0, 0), time(2024, 1, 2, 0, 0));
        assertEquals(Arrays.asList("202312"), r.getMonthList());
        assertEquals(Arrays.asList("20231130", "20240101"), r.getDayList());
    }

    @Test
    public void sameDaySlicesCoverTheRange() {
        long begin = time(2024, 3, 5, 10, 15);
        long end = time(2024, 3, 5, 10, 45);
        OrderFinancialTimeResolver r = resolve(begin, end);
        // A range inside one hour holds no whole hour, so it stays one slice whose bounds equal
        // the range.
        assertEquals(1, r.getRealTimeConditionList().size());
        assertEquals(begin, r.getRealTimeConditionList().get(0).getBeginTime());
        assertEquals(end, r.getRealTimeConditionList().get(0).getEndTime());

        r = resolve(begin, time(2024, 3, 5, 12, 45));
        // For 10:15 to 12:45 only 11:00 to 12:00 is a whole hour. The two slices left over are
        // 10:15 to 11:00 and 12:00 to 12:45.
        assertEquals(Arrays.asList("2024030511"), r.getHourList());
        assertEquals(2, r.getRealTimeConditionList().size());
        assertEquals(begin, r.getRealTimeConditionList().get(0).getBeginTime());
        assertEquals(time(2024, 3, 5, 12, 0), r.getRealTimeConditionList().get(1).getBeginTime());
    }
}

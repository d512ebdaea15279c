package net.taltevan.isone.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

/** The date texts that order, search and report jobs store, index and parse back. */
public class DateUtilTest {

    @Test
    public void formatsAndParsesTheSameInstant() {
        long t = DateUtil.getLongTime("2024-02-29 13:05:09");
        assertEquals("2024-02-29 13:05:09", DateUtil.getLongDate(t));
        assertEquals("2024-02-29", DateUtil.getShortDate(t));
        assertEquals(t, DateUtil.getStringTime("2024-02-29 13:05:09"));
        assertEquals(t, DateUtil.getLongDate("2024-02-29 13:05:09").getTime());
        assertEquals("2024-02-29 13:05:09", DateUtil.getLongDate(String.valueOf(t), "", "yyyy-MM-dd HH:mm:ss"));
        assertEquals(DateUtil.getLongTime("2024-02-29 00:00:00"),
                DateUtil.getDateTimeFormatByString("20240229", "yyyyMMdd").getTime());
        // index range queries compare these texts, so their order must be the time order
        assertTrue(DateUtil.getLongDate(t).compareTo(DateUtil.getLongDate(t + 1000)) < 0);
        List<String> days = DateUtil.getDaysOfMonthByTime(t);
        assertEquals(29, days.size());
        assertEquals("2024-02-01", days.get(0));
    }

    @Test
    public void badTextGivesEachCallersFailureValue() {
        assertEquals(0, DateUtil.getLongTime("2024-13-45 99:00:00"));
        assertEquals(0, DateUtil.getLongTime("", "yyyyMM"));
        assertNull(DateUtil.getDateFormatByString("tomorrow", "yyyy-MM-dd"));
        assertEquals("-", DateUtil.getLongDate("abc", "-", "yyyy-MM-dd"));
        try {
            DateUtil.getStringTime("2024/02/29");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}

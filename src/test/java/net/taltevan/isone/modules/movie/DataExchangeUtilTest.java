package net.taltevan.isone.modules.movie;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The partner exchange turns the partners' 12-hour show times into the showings' "HH:mm" and back,
 * and finds a partner's id from a link map.
 */
public class DataExchangeUtilTest {

    @Test
    public void convertsShowTimesAndLinkIds() throws Exception {
        assertEquals("19:30", DataExchangeUtil.timeTo24("7:30 PM"));
        assertEquals("00:15", DataExchangeUtil.timeTo24("12:15AM"));
        assertEquals("12:05", DataExchangeUtil.timeTo24("12:05 pm"));
        assertEquals("09:00", DataExchangeUtil.timeTo24("9:00"));
        assertEquals("", DataExchangeUtil.timeTo24("25:00"));
        assertEquals("07:30 PM", DataExchangeUtil.timeTo12("19:30"));
        assertEquals("12:15 AM", DataExchangeUtil.timeTo12("00:15"));

        JSONObject jLinkMap = new JSONObject().put("L7", "cinema_1").put("L8", "cinema_2");
        assertEquals("L8", DataExchangeUtil.parseLinkId(jLinkMap, "cinema_2"));
        assertEquals("", DataExchangeUtil.parseLinkId(jLinkMap, "cinema_3"));
    }
}

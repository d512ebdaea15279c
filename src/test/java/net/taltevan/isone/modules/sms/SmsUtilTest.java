package net.taltevan.isone.modules.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The parts every SMS provider sends, and the gateway signature of ZCBSmsService.
 */
public class SmsUtilTest {

    @Test
    public void splitsByTheInterfaceLimit() throws Exception {
        JSONObject split = new JSONObject().put("splitMsg", "true").put("msgLimit", 3);
        assertArrayEquals(new String[] { "abc", "def", "g" }, SmsUtil.getContents("abcdefg", split));
        assertArrayEquals(new String[] { "abc" }, SmsUtil.getContents("abc", split));

        JSONObject whole = new JSONObject().put("splitMsg", "false").put("msgLimit", 3);
        assertEquals(0, SmsUtil.getContents("abcd", whole).length);
        assertArrayEquals(new String[] { "abcd" }, SmsUtil.getContents("abcd", new JSONObject().put("msgLimit", 0)));
        assertEquals(0, SmsUtil.getContents(" ", split).length);
    }

    @Test
    public void signsWithUpperCaseMd5() {
        assertEquals("900150983CD24FB0D6963F7D28E17F72", new MD5().getMD5ofStr("abc"));
    }
}

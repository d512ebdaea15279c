package org.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/** The org.json rules that stored data rests on: it is written as JSON text and read back by other code. */
public class JSONRulesTest {

    @Test
    public void storedTextReadsBackAsTheSameText() {
        String text = "{\"id\":12,\"price\":9.5,\"big\":12345678901,\"name\":\"a\\\"b<\\/c\\n\",\"ok\":true,"
                + "\"none\":null,\"items\":[{\"n\":1},[],\"x\"],\"sub\":{}}";
        assertEquals(text, new JSONObject(text).toString());
        assertEquals("[1,\"2\",null]", new JSONArray("[1,\"2\",null]").toString());
    }

    @Test
    public void numbersPrintWithoutTrailingZero() {
        JSONObject o = new JSONObject().put("a", 2.0).put("b", 2.50).put("c", 3L);
        assertEquals("{\"a\":2,\"b\":2.5,\"c\":3}", o.toString());
    }

    @Test
    public void putNullRemovesAndMissingKeysGiveDefaultsOrThrow() {
        JSONObject o = new JSONObject().put("a", "x");
        o.put("a", (Object) null);
        assertFalse(o.has("a"));
        assertEquals("", o.optString("a"));
        assertEquals(7, o.optLong("a", 7));
        try {
            o.getString("a");
            throw new AssertionError("getString of a missing key must throw");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void valuesConvertBetweenStringsAndNumbers() {
        JSONObject o = new JSONObject("{\"n\":15,\"s\":\"42\",\"d\":\"1.5\",\"b\":\"true\",\"w\":\"abc\"}");
        assertEquals("15", o.getString("n"));
        assertEquals(42, o.optInt("s"));
        assertEquals(1.5, o.optDouble("d"), 0);
        assertTrue(o.optBoolean("b"));
        assertEquals(-1, o.optInt("w", -1));
    }

    @Test
    public void objectMapIsLive() {
        JSONObject o = new JSONObject("{\"a\":1,\"b\":2}");
        Map m = o.getObjectMap();
        m.remove("a");
        m.put("c", "3");
        assertNull(o.opt("a"));
        assertEquals(3, o.optInt("c"));
        assertEquals("{\"b\":2,\"c\":\"3\"}", o.toString());
    }
}

/* Stand-in for the maker's pigeon store (not served by any registry): its helper tools, only the members this project calls. */
package net.taltevan.pigeon.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.taltevan.pigeon.flexobject.FlexObjectEntry;
import net.taltevan.pigeon.flexobject.IFlexObjectFactory;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class CommonTools {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        MAPPER.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /** The stored JSON object, or null when nothing (or blank text) is stored. */
    public static JSONObject getObject(String id, IFlexObjectFactory factory) {
        String s = factory.getContent(id);
        return StringUtils.isBlank(s) ? null : new JSONObject(s);
    }

    /** One element per id, in order; null for an id with nothing stored. */
    public static List<JSONObject> getObjects(List<String> ids, IFlexObjectFactory factory) {
        List<JSONObject> result = new ArrayList<JSONObject>(ids.size());
        for (String s : factory.getContents(ids)) {
            result.add(StringUtils.isBlank(s) ? null : new JSONObject(s));
        }
        return result;
    }

    /** The stored bean, or null. */
    public static <T> T getObject(String id, Class<T> clazz, IFlexObjectFactory factory) throws IOException {
        FlexObjectEntry entry = factory.getFlexObject(id);
        return FlexObjectEntry.isEmpty(entry) ? null : bytesToBean(entry.getBytes(), clazz);
    }

    /** The stored beans, in order; ids with nothing stored are left out. */
    public static <T> List<T> getObjects(List<String> ids, Class<T> clazz, IFlexObjectFactory factory) throws IOException {
        List<T> result = new ArrayList<T>();
        for (FlexObjectEntry entry : factory.getFlexObjects(ids)) {
            if (!FlexObjectEntry.isEmpty(entry)) {
                result.add(bytesToBean(entry.getBytes(), clazz));
            }
        }
        return result;
    }

    /** The beans of the list's entries getRange(from, num) names. */
    public static <T> List<T> getObjects(ISortList list, int from, int num, Class<T> clazz, IFlexObjectFactory factory) throws IOException {
        List<String> ids = new ArrayList<String>();
        for (SortListObject o : list.getRange(from, num)) {
            ids.add(o.getObjid());
        }
        return getObjects(ids, clazz, factory);
    }

    /** The bean as JSON text in UTF-8. */
    public static byte[] beanToJson(Object bean) throws IOException {
        return bean == null ? null : MAPPER.writeValueAsBytes(bean);
    }

    public static <T> T bytesToBean(byte[] bytes, Class<T> clazz) throws IOException {
        return MAPPER.readValue(bytes, clazz);
    }

    /** Puts every name of from into to, replacing what to held under it. */
    public static void copyObject(JSONObject to, JSONObject from) {
        if (from == null) {
            return;
        }
        for (Iterator it = from.keys(); it.hasNext(); ) {
            String name = (String) it.next();
            to.put(name, from.get(name));
        }
    }

    /** n in decimal, padded with zeros to width digits, so that text order is number order. */
    public static String getComparableString(long n, int width) {
        return pad(n, width);
    }

    /** As getComparableString of (10^width - 1 - n): text order is the reverse of number order. */
    public static String getRevertComparableString(long n, int width) {
        int w = Math.max(width, Long.toString(n).length());
        return pad(maxOf(w) - n, w);
    }

    /** The number back from a getRevertComparableString text. */
    public static long getRevertedNum(String s, int width) {
        return maxOf(Math.max(width, s.length())) - Long.parseLong(s);
    }

    private static long maxOf(int width) {
        long max = 1;
        for (int i = 0; i < width && i < 18; i++) {
            max *= 10;
        }
        return max - 1;
    }

    private static String pad(long n, int width) {
        String s = Long.toString(n);
        return s.length() >= width ? s : StringUtils.repeat("0", width - s.length()) + s;
    }
}

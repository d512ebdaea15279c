/* Stand-in for the maker's pigeon store (not served by any registry): a bounded cache whose values the garbage collector may drop. */
package net.taltevan.pigeon.util;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the 1000 most recently used entries, softly held. */
public class SoftLRUCache {

    private final Map<Object, SoftReference<Object>> map;

    private static final int CAPACITY = 1000;

    public SoftLRUCache() {
        map = new LinkedHashMap<Object, SoftReference<Object>>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, SoftReference<Object>> eldest) {
                return size() > CAPACITY;
            }
        };
    }

    public synchronized Object get(Object key) {
        SoftReference<Object> ref = map.get(key);
        return ref == null ? null : ref.get();
    }

    public synchronized void put(Object key, Object value) {
        map.put(key, new SoftReference<Object>(value));
    }
}

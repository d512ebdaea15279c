/* Stand-in for the maker's pigeon store (not served by any registry): a cache map whose values the garbage collector may drop. */
package net.taltevan.pigeon.util;

import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** A thread-safe map whose values are softly held: under memory pressure an entry may vanish. */
public class SoftHashMap<K, V> extends AbstractMap<K, V> {

    private final Map<K, SoftReference<V>> map = new ConcurrentHashMap<K, SoftReference<V>>();

    @Override
    public V get(Object key) {
        SoftReference<V> ref = map.get(key);
        V value = ref == null ? null : ref.get();
        if (ref != null && value == null) {
            map.remove(key, ref);
        }
        return value;
    }

    @Override
    public V put(K key, V value) {
        SoftReference<V> old = map.put(key, new SoftReference<V>(value));
        return old == null ? null : old.get();
    }

    @Override
    public V remove(Object key) {
        SoftReference<V> old = map.remove(key);
        return old == null ? null : old.get();
    }

    @Override
    public void clear() {
        map.clear();
    }

    /** A snapshot of the entries still held. */
    @Override
    public Set<Entry<K, V>> entrySet() {
        Map<K, V> live = new HashMap<K, V>();
        for (Entry<K, SoftReference<V>> e : map.entrySet()) {
            V value = e.getValue().get();
            if (value != null) {
                live.put(e.getKey(), value);
            }
        }
        return live.entrySet();
    }
}

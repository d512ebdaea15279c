/* Stand-in for the maker's pigeon store (not served by any registry): the named atomic counters, in memory. */
package net.taltevan.pigeon.adapter;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

public class Atom {

    private final Map<String, AtomicLong> values;
    private final Supplier<String> namespace;

    Atom(Map<String, AtomicLong> values, Supplier<String> namespace) {
        this.values = values;
        this.namespace = namespace;
    }

    /** The value, or null when the counter was never created. */
    public Long get(String name) {
        AtomicLong v = values.get(namespace.get() + name);
        return v == null ? null : v.get();
    }

    /** Creates the counter, or overwrites it, with value. */
    public boolean createAndSet(String name, int value) {
        values.computeIfAbsent(namespace.get() + name, n -> new AtomicLong()).set(value);
        return true;
    }

    /**
     * Adds inc and returns true, unless inc is negative and the current value is not greater than
     * min (callers pass |inc| - 1 so that the value never drops below 0, or Integer.MIN_VALUE for
     * no bound). A counter that was never created throws.
     */
    public boolean greaterAndInc(String name, int min, int inc) {
        return tryInc(name, min, inc) != null;
    }

    /** As greaterAndInc, returning the value after the call. */
    public long greaterAndIncReturnLong(String name, int min, int inc) {
        Long after = tryInc(name, min, inc);
        return after != null ? after : existing(name).get();
    }

    private Long tryInc(String name, int min, int inc) {
        AtomicLong v = existing(name);
        while (true) {
            long cur = v.get();
            if (inc < 0 && cur <= min) {
                return null;
            }
            if (v.compareAndSet(cur, cur + inc)) {
                return cur + inc;
            }
        }
    }

    private AtomicLong existing(String name) {
        AtomicLong v = values.get(namespace.get() + name);
        if (v == null) {
            throw new IllegalStateException("no such atom: " + name);
        }
        return v;
    }
}

/* Stand-in for the maker's pigeon store (not served by any registry): the id generator, in memory. */
package net.taltevan.pigeon.adapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** One counter per name, shared by all tenants so ids stay unique; the first id of a name is 1. */
public class IdGenerator {

    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<String, AtomicLong>();

    public long getId(String name) {
        return counter(name).incrementAndGet();
    }

    /** Makes the next id of the name greater than last (used by the seed). */
    void skipTo(String name, long last) {
        AtomicLong c = counter(name);
        c.accumulateAndGet(last, Math::max);
    }

    private AtomicLong counter(String name) {
        return counters.computeIfAbsent(name, n -> new AtomicLong());
    }
}

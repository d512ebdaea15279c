/* Stand-in for the maker's pigeon store (not served by any registry): the named sort lists, in memory. */
package net.taltevan.pigeon.list;

import java.util.Map;
import java.util.function.Supplier;

/** List names are kept under the engine's namespace (the current tenant on a SaaS engine). */
public class SortListFactory {

    private final Map<String, MemorySortList> lists;
    private final Supplier<String> namespace;

    public SortListFactory(Map<String, MemorySortList> lists, Supplier<String> namespace) {
        this.lists = lists;
        this.namespace = namespace;
    }

    /** The named list; a missing one is created when create is true, else null is returned. */
    public ISortList getList(String name, boolean create) {
        String full = namespace.get() + name;
        if (create) {
            return lists.computeIfAbsent(full, n -> new MemorySortList());
        }
        return lists.get(full);
    }
}

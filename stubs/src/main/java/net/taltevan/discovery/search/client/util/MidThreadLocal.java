/* Stand-in for the maker's discovery search client (not served by any registry): only the members this project calls. */
package net.taltevan.discovery.search.client.util;

/** The SaaS tenant (merchant id) of the running thread; it picks the tenant's own indexes. */
public class MidThreadLocal {
    private static final ThreadLocal<String> MID = new ThreadLocal<String>();

    public static String get() {
        return MID.get();
    }

    public static void set(String mid) {
        MID.set(mid);
    }
}

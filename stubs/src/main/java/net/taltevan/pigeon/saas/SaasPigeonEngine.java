/* Stand-in for the maker's pigeon store (not served by any registry): the multi-merchant (SaaS) engine. */
package net.taltevan.pigeon.saas;

import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.adapter.MemoryPigeonEngine;

/**
 * A {@link MemoryPigeonEngine} (same settings and seed) whose flex objects, sort lists and atoms
 * belong to the merchant that is current on the calling thread: one merchant never sees another's.
 * With no current merchant it sees the same data as {@link #getRawPigeonEngine()}. Ids, locks and
 * files are shared by all merchants.
 */
public class SaasPigeonEngine extends MemoryPigeonEngine {

    private static final ThreadLocal<String> CURRENT = new ThreadLocal<String>();

    private final MemoryPigeonEngine raw;

    public SaasPigeonEngine() {
        super(null, () -> namespaceOf(CURRENT.get()));
        raw = new MemoryPigeonEngine(this, () -> "") {
        };
    }

    public void setCurrentMerchantId(String merchantId) {
        CURRENT.set(merchantId);
    }

    public String getCurrentMerchantId() {
        return CURRENT.get();
    }

    /** The engine on the data outside every merchant. */
    public IPigeonEngine getRawPigeonEngine() {
        return raw;
    }
}

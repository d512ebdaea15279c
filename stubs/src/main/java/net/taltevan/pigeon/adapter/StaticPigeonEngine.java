/* Stand-in for the maker's pigeon store (not served by any registry): the engine shared by static callers. */
package net.taltevan.pigeon.adapter;

public class StaticPigeonEngine {

    /** Set by {@link MemoryPigeonEngine#init()} when still null. */
    public static IPigeonEngine pigeon;
}

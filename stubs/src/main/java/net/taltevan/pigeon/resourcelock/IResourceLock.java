/* Stand-in for the maker's pigeon store (not served by any registry): named resource locks, only the members this project calls. */
package net.taltevan.pigeon.resourcelock;

public interface IResourceLock {

    /** Waits until the named lock is free, then holds it; the holding thread may lock it again. */
    void Lock(String name);

    /** Releases one Lock of the calling thread. */
    void Unlock(String name);
}

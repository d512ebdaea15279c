/* Stand-in for the maker's pigeon store (not served by any registry): named locks within this process. */
package net.taltevan.pigeon.resourcelock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class MemoryResourceLock implements IResourceLock {

    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<String, ReentrantLock>();

    public void Lock(String name) {
        locks.computeIfAbsent(name, n -> new ReentrantLock()).lock();
    }

    /** An Unlock by a thread that does not hold the lock does nothing. */
    public void Unlock(String name) {
        ReentrantLock lock = locks.get(name);
        if (lock != null && lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}

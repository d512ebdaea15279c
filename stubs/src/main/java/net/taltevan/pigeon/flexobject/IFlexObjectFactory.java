/* Stand-in for the maker's pigeon store (not served by any registry): flex objects (text and bytes by key), only the members this project calls. */
package net.taltevan.pigeon.flexobject;

import java.util.List;

public interface IFlexObjectFactory {

    /** Stores content under key; null deletes the key. */
    void saveContent(String key, String content);

    /** The content stored under key, or null. */
    String getContent(String key);

    /** One element per key, in order; null for a key with nothing stored. */
    List<String> getContents(List<String> keys);

    void addContent(String key, String content);

    void addContent(String key, byte[] bytes);

    void deleteContent(String key);

    /** Stores bytes under key; null deletes the key. */
    void saveBytes(String key, byte[] bytes);

    byte[] getBytes(String key);

    /** The entry stored under key, or null. */
    FlexObjectEntry getFlexObject(String key);

    /** One element per key, in order; null for a key with nothing stored. */
    List<FlexObjectEntry> getFlexObjects(List<String> keys);

    /** Content that does not change while the program runs; read as getContent. */
    String getConstant(String key);

    /**
     * Thread-local mode: switching it on gives the thread a fresh temporary store, switching it
     * off drops it.
     */
    void setTlsMode(boolean on);

    /** Content seen by getContent on this thread only, until thread-local mode is switched off. */
    void saveTemporaryContent(String key, String content);
}

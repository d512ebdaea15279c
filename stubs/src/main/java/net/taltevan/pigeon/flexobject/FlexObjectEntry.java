/* Stand-in for the maker's pigeon store (not served by any registry): one stored flex object. */
package net.taltevan.pigeon.flexobject;

public class FlexObjectEntry {

    private final String key;
    private final byte[] bytes;

    public FlexObjectEntry(String key, byte[] bytes) {
        this.key = key;
        this.bytes = bytes;
    }

    public String getKey() {
        return key;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public static boolean isEmpty(FlexObjectEntry entry) {
        return entry == null || entry.bytes == null || entry.bytes.length == 0;
    }
}

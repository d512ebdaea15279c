/* Stand-in for the maker's pigeon store (not served by any registry): flex objects kept in memory. */
package net.taltevan.pigeon.flexobject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** Keys are stored under the engine's namespace (the current tenant on a SaaS engine). */
public class MemoryFlexObjectFactory implements IFlexObjectFactory {

    private static final ThreadLocal<Map<String, byte[]>> TEMPORARY = new ThreadLocal<Map<String, byte[]>>();

    private final Map<String, byte[]> objects;
    private final Supplier<String> namespace;

    public MemoryFlexObjectFactory(Map<String, byte[]> objects, Supplier<String> namespace) {
        this.objects = objects;
        this.namespace = namespace;
    }

    public void saveContent(String key, String content) {
        saveBytes(key, content == null ? null : content.getBytes(StandardCharsets.UTF_8));
    }

    public String getContent(String key) {
        byte[] bytes = getBytes(key);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public List<String> getContents(List<String> keys) {
        List<String> result = new ArrayList<String>(keys.size());
        for (String key : keys) {
            result.add(getContent(key));
        }
        return result;
    }

    public void addContent(String key, String content) {
        saveContent(key, content);
    }

    public void addContent(String key, byte[] bytes) {
        saveBytes(key, bytes);
    }

    public void deleteContent(String key) {
        objects.remove(namespace.get() + key);
    }

    public void saveBytes(String key, byte[] bytes) {
        if (bytes == null) {
            deleteContent(key);
        } else {
            objects.put(namespace.get() + key, bytes);
        }
    }

    public byte[] getBytes(String key) {
        String full = namespace.get() + key;
        Map<String, byte[]> temporary = TEMPORARY.get();
        if (temporary != null && temporary.containsKey(full)) {
            return temporary.get(full);
        }
        return objects.get(full);
    }

    public FlexObjectEntry getFlexObject(String key) {
        byte[] bytes = getBytes(key);
        return bytes == null ? null : new FlexObjectEntry(key, bytes);
    }

    public List<FlexObjectEntry> getFlexObjects(List<String> keys) {
        List<FlexObjectEntry> result = new ArrayList<FlexObjectEntry>(keys.size());
        for (String key : keys) {
            result.add(getFlexObject(key));
        }
        return result;
    }

    public String getConstant(String key) {
        return getContent(key);
    }

    public void setTlsMode(boolean on) {
        if (!on) {
            TEMPORARY.remove();
        } else if (TEMPORARY.get() == null) {
            TEMPORARY.set(new HashMap<String, byte[]>());
        }
    }

    public void saveTemporaryContent(String key, String content) {
        setTlsMode(true);
        TEMPORARY.get().put(namespace.get() + key,
                content == null ? null : content.getBytes(StandardCharsets.UTF_8));
    }
}

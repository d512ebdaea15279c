/* Stand-in for the maker's pigeon store (not served by any registry): the engine, keeping all data in this process's memory. */
package net.taltevan.pigeon.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.taltevan.pigeon.filesystem.IFileSystem;
import net.taltevan.pigeon.filesystem.LocalFileSystem;
import net.taltevan.pigeon.flexobject.IFlexObjectFactory;
import net.taltevan.pigeon.flexobject.MemoryFlexObjectFactory;
import net.taltevan.pigeon.list.MemorySortList;
import net.taltevan.pigeon.list.SortListFactory;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.resourcelock.MemoryResourceLock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;

/**
 * The pigeon engine as a Spring bean: flex objects, sort lists and atoms in memory, ids from
 * {@link IdGenerator}, locks within this process, files in a folder ({@link LocalFileSystem}).
 * Nothing outlives the process except the files. Settings: seedFile (a Spring resource, e.g.
 * "/WEB-INF/pigeon-seed.json"), fileFolder (default java.io.tmpdir/pigeon-files) and fileUrl
 * (default "/upload"). After the settings the engine loads the seed and becomes
 * {@link StaticPigeonEngine#pigeon} if that is still null.
 * <p>
 * The seed is one JSON object; every part is optional:
 * <pre>
 * {
 *   "objects": { "&lt;key&gt;": &lt;object or array, stored as its JSON text&gt; | "&lt;text, stored as is&gt;" },
 *   "lists":   { "&lt;list name&gt;": [ {"key": "&lt;sort key&gt;", "objid": "&lt;object id&gt;"}, ... ] },
 *   "atoms":   { "&lt;counter name&gt;": &lt;number&gt; },
 *   "ids":     { "&lt;id name&gt;": &lt;last id handed out; getId gives more than this&gt; },
 *   "merchants": { "&lt;merchant id&gt;": { "objects": ..., "lists": ..., "atoms": ... } }
 * }
 * </pre>
 * The top-level parts hold the data seen with no current merchant; "merchants" holds the data
 * that a {@link net.taltevan.pigeon.saas.SaasPigeonEngine} sees while that merchant is current.
 */
public class MemoryPigeonEngine implements IPigeonEngine, InitializingBean {

    final Map<String, byte[]> objects;
    final Map<String, MemorySortList> lists;
    final Map<String, AtomicLong> atoms;
    final IdGenerator idGenerator;
    final MemoryResourceLock lock;
    final LocalFileSystem fileSystem;

    private final MemoryFlexObjectFactory flexObjectFactory;
    private final SortListFactory listFactory;
    private final Atom atom;

    private Resource seedFile;
    private boolean initialized;

    public MemoryPigeonEngine() {
        this(null, () -> "");
    }

    /** An engine on the data of shared (new data when null), with keys under namespace. */
    protected MemoryPigeonEngine(MemoryPigeonEngine shared, Supplier<String> namespace) {
        if (shared == null) {
            objects = new ConcurrentHashMap<String, byte[]>();
            lists = new ConcurrentHashMap<String, MemorySortList>();
            atoms = new ConcurrentHashMap<String, AtomicLong>();
            idGenerator = new IdGenerator();
            lock = new MemoryResourceLock();
            fileSystem = new LocalFileSystem(idGenerator);
        } else {
            objects = shared.objects;
            lists = shared.lists;
            atoms = shared.atoms;
            idGenerator = shared.idGenerator;
            lock = shared.lock;
            fileSystem = shared.fileSystem;
        }
        flexObjectFactory = new MemoryFlexObjectFactory(objects, namespace);
        listFactory = new SortListFactory(lists, namespace);
        atom = new Atom(atoms, namespace);
    }

    /** The prefix under which a merchant's data is kept; "" for none. */
    protected static String namespaceOf(String merchantId) {
        return merchantId == null || merchantId.isEmpty() ? "" : merchantId + "/";
    }

    public IFlexObjectFactory getFlexObjectFactory() {
        return flexObjectFactory;
    }

    public SortListFactory getListFactory() {
        return listFactory;
    }

    public IdGenerator getIdGenerator() {
        return idGenerator;
    }

    public Atom getAtom() {
        return atom;
    }

    public IResourceLock getLock() {
        return lock;
    }

    public IFileSystem getFileSystem() {
        return fileSystem;
    }

    public void setSeedFile(Resource seedFile) {
        this.seedFile = seedFile;
    }

    public void setFileFolder(String fileFolder) {
        fileSystem.setFolder(fileFolder);
    }

    public void setFileUrl(String fileUrl) {
        fileSystem.setUrl(fileUrl);
    }

    public void afterPropertiesSet() throws IOException {
        init();
    }

    /** Loads the seed once and makes this the static engine when there is none. */
    public synchronized void init() throws IOException {
        if (initialized) {
            return;
        }
        initialized = true;
        if (seedFile != null) {
            try (InputStream in = seedFile.getInputStream()) {
                loadSeed(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
        }
        if (StaticPigeonEngine.pigeon == null) {
            StaticPigeonEngine.pigeon = this;
        }
    }

    /** Loads data in the seed format of the class comment. */
    private void loadSeed(JSONObject seed) {
        load(seed, "");
        JSONObject merchants = seed.optJSONObject("merchants");
        if (merchants != null) {
            for (Iterator it = merchants.keys(); it.hasNext(); ) {
                String merchantId = (String) it.next();
                load(merchants.getJSONObject(merchantId), namespaceOf(merchantId));
            }
        }
        JSONObject ids = seed.optJSONObject("ids");
        if (ids != null) {
            for (Iterator it = ids.keys(); it.hasNext(); ) {
                String name = (String) it.next();
                idGenerator.skipTo(name, ids.getLong(name));
            }
        }
    }

    private void load(JSONObject part, String prefix) {
        JSONObject objs = part.optJSONObject("objects");
        if (objs != null) {
            for (Iterator it = objs.keys(); it.hasNext(); ) {
                String key = (String) it.next();
                Object value = objs.get(key);
                String text = value instanceof String ? (String) value : value.toString();
                objects.put(prefix + key, text.getBytes(StandardCharsets.UTF_8));
            }
        }
        JSONObject seedLists = part.optJSONObject("lists");
        if (seedLists != null) {
            for (Iterator it = seedLists.keys(); it.hasNext(); ) {
                String name = (String) it.next();
                MemorySortList list = lists.computeIfAbsent(prefix + name, n -> new MemorySortList());
                JSONArray entries = seedLists.getJSONArray(name);
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject e = entries.getJSONObject(i);
                    list.add(new SortListObject(e.getString("key"), e.getString("objid")));
                }
            }
        }
        JSONObject seedAtoms = part.optJSONObject("atoms");
        if (seedAtoms != null) {
            for (Iterator it = seedAtoms.keys(); it.hasNext(); ) {
                String name = (String) it.next();
                atoms.put(prefix + name, new AtomicLong(seedAtoms.getLong(name)));
            }
        }
    }
}

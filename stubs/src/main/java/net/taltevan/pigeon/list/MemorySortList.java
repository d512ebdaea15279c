/* Stand-in for the maker's pigeon store (not served by any registry): a sort list kept in memory. */
package net.taltevan.pigeon.list;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class MemorySortList implements ISortList {

    private static final Comparator<String> TEXT = Comparator.nullsFirst(Comparator.<String>naturalOrder());
    static final Comparator<SortListObject> ORDER = Comparator
            .comparing(SortListObject::getKey, TEXT)
            .thenComparing(SortListObject::getObjid, TEXT);

    private final TreeSet<SortListObject> entries = new TreeSet<SortListObject>(ORDER);

    public synchronized List<SortListObject> getRange(int start, int count) {
        List<SortListObject> result = new ArrayList<SortListObject>();
        if (count == 0) {
            return result;
        }
        int i = 0;
        for (SortListObject o : entries) {
            if (i++ < start) {
                continue;
            }
            result.add(new SortListObject(o.getKey(), o.getObjid()));
            if (count > 0 && result.size() == count) {
                break;
            }
        }
        return result;
    }

    public synchronized boolean add(SortListObject obj) {
        return entries.add(new SortListObject(obj.getKey(), obj.getObjid()));
    }

    public synchronized boolean delete(SortListObject obj) {
        return entries.remove(obj);
    }

    public synchronized long getSize() {
        return entries.size();
    }

    public synchronized long getLessOrEqualPos(SortListObject obj) {
        int n = 0;
        for (SortListObject o : entries) {
            if (TEXT.compare(o.getKey(), obj.getKey()) > 0) {
                break;
            }
            n++;
        }
        return Math.max(0, n - 1);
    }

    public synchronized SortListObject getSortListObject(String id) {
        SortListObject byKey = null;
        for (SortListObject o : entries) {
            if (id.equals(o.getObjid())) {
                return new SortListObject(o.getKey(), o.getObjid());
            }
            if (byKey == null && id.equals(o.getKey())) {
                byKey = new SortListObject(o.getKey(), o.getObjid());
            }
        }
        return byKey;
    }

    public synchronized boolean isExists(String first, String second) {
        return entries.contains(new SortListObject(second, first))
                || entries.contains(new SortListObject(first, second));
    }

}

/* Stand-in for the maker's pigeon store (not served by any registry): a sort list, only the members this project calls. */
package net.taltevan.pigeon.list;

import java.util.List;

/** Entries (key, objid) in ascending string order of key, then objid; each pair is held once. */
public interface ISortList {

    /** count entries from index start (all the rest when count is negative); fewer at the end. */
    List<SortListObject> getRange(int start, int count);

    /** False when the pair was already there. */
    boolean add(SortListObject obj);

    /** Removes the entry with the same key and objid; false when there was none. */
    boolean delete(SortListObject obj);

    long getSize() throws Exception;

    /** The index of the last entry whose key is not greater than obj's key; 0 when there is none. */
    long getLessOrEqualPos(SortListObject obj);

    /** The first entry whose objid, or else whose key, equals id; null when none. */
    SortListObject getSortListObject(String id);

    /**
     * Whether an entry holds the two values as (objid, key) or as (key, objid): the callers pass
     * them in both orders.
     */
    boolean isExists(String first, String second);
}

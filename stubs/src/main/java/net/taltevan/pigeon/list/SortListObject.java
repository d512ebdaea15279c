/* Stand-in for the maker's pigeon store (not served by any registry): one sort-list entry, an object id under a sort key. */
package net.taltevan.pigeon.list;

public class SortListObject {

    private String key;
    private String objid;

    public SortListObject() {
    }

    /** A bare key, for finding positions. */
    public SortListObject(String key) {
        this.key = key;
    }

    public SortListObject(String key, String objid) {
        this.key = key;
        this.objid = objid;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getObjid() {
        return objid;
    }

    public void setObjid(String objid) {
        this.objid = objid;
    }

    @Override
    public String toString() {
        return key + ":" + objid;
    }
}

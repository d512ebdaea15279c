/*
 * Keeps dispute records as JSON strings in the engine's object store and indexes each one in two
 * sorted lists: one global list and one per member. Saving creates an id, writes the content, then
 * adds list entries. Deleting writes null content and removes those entries, while updating only
 * rewrites the content. The pigeonEngine field must be set through the setter before any call,
 * because every operation goes through it. Public write methods report the outcome in a JSON
 * object with targetId, operationState and attachMessage, and most failures are caught and printed
 * rather than thrown.
 */
package net.taltevan.isone.modules.memdisputes.impl;

import net.taltevan.isone.modules.memdisputes.IMemberDisputesService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NormalMemberDisputesService implements IMemberDisputesService {
    /**
     * A null engine is caught in every method: the write methods then report FD and the getters
     * return null.
     */
    IPigeonEngine pigeonEngine;

    public IPigeonEngine getPigeonEngine() {
        return pigeonEngine;
    }

    public void setPigeonEngine(IPigeonEngine pigeonEngine) {
        this.pigeonEngine = pigeonEngine;
    }

    /**
     * Prepends the prefix to the generator's id for that prefix, so prefix memdispute_ and a
     * generated 7 give memdispute_7. Any exception yields an empty string, which saveMemberDispute
     * rejects.
     */
    private String produceNewId(String prefix) {
        String newId = "";
        // get a new ID
        try {
            newId = prefix + pigeonEngine.getIdGenerator().getId(prefix);
        } catch (Exception e) {
            e.printStackTrace();
            newId = "";
        }
        return newId;
    }

    /**
     * Writing null content under an id is how records are removed here, and getMemberDispute then
     * reads them as absent; errors are printed and ignored.
     */
    private void deleteContent(String objId) {
        try {
            pigeonEngine.getFlexObjectFactory().saveContent(objId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the whole object under its own id field, so callers must set id first; any exception
     * returns false instead of propagating.
     */
    private boolean saveContent(JSONObject jobj) {
        try {
            jobj.toString();
            pigeonEngine.getFlexObjectFactory().saveContent(jobj.optString("id"), jobj.toString());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Every entry this class creates uses MD_KEY_DEFAULT as its key, and deletion builds a fresh
     * entry with the same id and key instead of looking up the stored one.
     */
    private SortListObject produceSortListObject(String sobjId, String sobjKey) {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(sobjId);
        sobj.setKey(sobjKey);

        return sobj;
    }

    /**
     * Opens the global list by name with the flag set to true; despite the throws clause, failures
     * return null, so callers test for null.
     */
    @Override
    public ISortList getAllMemMDList() throws Exception {
        try {
            return pigeonEngine.getListFactory().getList(MD_LIST_ALL_MEMBER_MD, true);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Failures are printed and swallowed, so a save still reports success when indexing fails.
     */
    private void addToAllMemMDList(SortListObject sobj) throws Exception {
        try {
            ISortList slist = getAllMemMDList();
            if (slist != null)
                slist.add(sobj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeFromAllMemMDList(SortListObject sobj) throws Exception {
        try {
            ISortList slist = getAllMemMDList();
            if (slist != null)
                slist.delete(sobj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The list name is the prefix plus memberId, so member m1 gives memDisputesList_m1; a missing
     * memberId (optString gives an empty string) gives the bare prefix.
     */
    @Override
    public ISortList getMemAllMDList(String memberId) throws Exception {
        try {
            return pigeonEngine.getListFactory().getList(MD_LIST_MEMBER_ALL_MD_HD + memberId, true);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void addToMemAllMDList(SortListObject sobj, String memberId) throws Exception {
        try {
            ISortList slist = getMemAllMDList(memberId);
            if (slist != null)
                slist.add(sobj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must get the same memberId used at save time, or the entry stays in the original member's
     * list.
     */
    private void removeFromMemAllMDList(SortListObject sobj, String memberId) throws Exception {
        try {
            ISortList slist = getMemAllMDList(memberId);
            if (slist != null)
                slist.delete(sobj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: the id is written into jobj before saving because saveContent keys the store
     * by that field, and list entries are added only after the content write succeeds. Empty or
     * null input, an id failure, a write failure or an exception each return FD with an empty
     * targetId.
     */
    @Override
    public JSONObject saveMemberDispute(JSONObject jobj) throws Exception {
        JSONObject recordJ = new JSONObject();
        try {
            if (jobj == null || jobj.length() == 0) {
                recordJ.put("targetId", "");
                recordJ.put("operationState", MD_STATUS_FAILED);
                recordJ.put("attachMessage", "Null parameters!");
                return recordJ;
            }

            // get a new id
            String newId = produceNewId(MD_OBJECT_HD);
            if (newId == null || newId.trim().length() == 0) {
                recordJ.put("targetId", "");
                recordJ.put("operationState", MD_STATUS_FAILED);
                recordJ.put("attachMessage", "Can not create a new ID!");
                return recordJ;
            }
            // This changes the caller's object, which keeps the generated id after the call.
            jobj.put("id", newId);

            // save content
            boolean saveStatus = saveContent(jobj);
            // On failure, null content is written under the new id so getMemberDispute reads it as
            // absent; the lists have not been touched yet.
            if (!saveStatus) {
                // roll back
                deleteContent(newId);
                recordJ.put("targetId", "");
                recordJ.put("operationState", MD_STATUS_FAILED);
                recordJ.put("attachMessage", "Save failed!");

                return recordJ;
            }

            //save them into all dis object list, and all dis binding with specified mem sorted obj list
            addToAllMemMDList(produceSortListObject(newId, MD_KEY_DEFAULT));
            // memberId comes from the dispute itself; without it the entry goes to the list named
            // by the bare prefix.
            addToMemAllMDList(produceSortListObject(newId, MD_KEY_DEFAULT), jobj.optString("memberId"));

            recordJ.put("targetId", newId);
            recordJ.put("operationState", MD_STATUS_SUCCESS);
            recordJ.put("attachMessage", "Successfully added!");
        } catch (Exception e) {
            e.printStackTrace();
            recordJ.put("targetId", "");
            recordJ.put("operationState", MD_STATUS_FAILED);
            recordJ.put("attachMessage", "Exception encountered!");
        }

        return recordJ;
    }

    /**
     * Replaces the stored content with jobj, which must carry a non-blank id. List entries are not
     * touched, so a changed memberId does not move the entry between member lists. Only
     * JSONException is caught here, since saveContent already turns its own errors into false.
     */
    @Override
    public JSONObject updateMemberDispute(JSONObject jobj) throws Exception {
        JSONObject recordJ = new JSONObject();
        try {
            if (jobj == null || jobj.length() == 0) {
                recordJ.put("targetId", "");
                recordJ.put("operationState", MD_STATUS_FAILED);
                recordJ.put("attachMessage", "Null parameters!");
                return recordJ;
            }

            if (StringUtils.isBlank(jobj.optString("id"))) {
                recordJ.put("targetId", "");
                recordJ.put("operationState", MD_STATUS_FAILED);
                recordJ.put("attachMessage", "Null parameters!");
                return recordJ;
            }

            // update content
            boolean saveStatus = saveContent(jobj);
            if (!saveStatus) {
                recordJ.put("targetId", "");
                recordJ.put("operationState", MD_STATUS_FAILED);
                recordJ.put("attachMessage", "Save failed!");

                return recordJ;
            }

            recordJ.put("targetId", jobj.optString("id"));
            recordJ.put("operationState", MD_STATUS_SUCCESS);
            recordJ.put("attachMessage", "Successfully updated!");
        } catch (JSONException e) {
            e.printStackTrace();
            recordJ.put("targetId", "");
            recordJ.put("operationState", MD_STATUS_FAILED);
            recordJ.put("attachMessage", "Exception encountered!");
        }

        return recordJ;
    }

    /**
     * Needs both id and memberId in jobj: the id selects the content to clear and the memberId
     * picks the per-member list to remove from.
     */
    @Override
    public JSONObject deleteMemberDisputes(JSONObject jobj) throws Exception {
        JSONObject recordJ = new JSONObject();
        try {
            if (jobj == null || jobj.length() == 0) {
                recordJ.put("targetId", "");
                recordJ.put("operationState", MD_STATUS_FAILED);
                recordJ.put("attachMessage", "Null parameters!");
                return recordJ;
            }

            // The storage call below is not wrapped like deleteContent, so a storage exception
            // goes to the catch, returns FD and leaves both list entries in place.
            String objId = jobj.optString("id");
            if (StringUtils.isEmpty(objId) || StringUtils.isBlank(objId)) {
                //jobj without "id" or object ID is null
                recordJ.put("targetId", "");
                recordJ.put("operationState", MD_STATUS_FAILED);
                recordJ.put("attachMessage", "Null parameters!");
                return recordJ;
            }

            //delete
            pigeonEngine.getFlexObjectFactory().saveContent(objId, null);

            //remove them from all dis object list, and all dis binding with specified mem sorted obj list
            removeFromAllMemMDList(produceSortListObject(objId, MD_KEY_DEFAULT));
            removeFromMemAllMDList(produceSortListObject(objId, MD_KEY_DEFAULT), jobj.optString("memberId"));

            recordJ.put("targetId", jobj.optString("id"));
            recordJ.put("operationState", MD_STATUS_SUCCESS);
            recordJ.put("attachMessage", "Successfully updated!");
        } catch (Exception e) {
            e.printStackTrace();
            recordJ.put("targetId", "");
            recordJ.put("operationState", MD_STATUS_FAILED);
            recordJ.put("attachMessage", "Exception encountered!");
        }

        return recordJ;
    }

    /**
     * Treats null, blank or the literal string null as no record, and returns null on any read or
     * parse error, so a null result does not tell a missing record from a failure.
     */
    @Override
    public JSONObject getMemberDispute(String mdId) {
        try {
            String content = pigeonEngine.getFlexObjectFactory().getContent(mdId);

            if (content == null || content.equals("null") || content.trim().length() == 0)
                return null;

            return new JSONObject(content);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

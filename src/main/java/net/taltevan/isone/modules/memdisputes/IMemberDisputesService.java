/*
 * Declares storage and lookup of dispute records kept as JSON. The string constants are what the
 * implementation uses as the id prefix, the list names and the result codes. Save, update and
 * delete each return a JSON result instead of signalling failure by exception.
 */
package net.taltevan.isone.modules.memdisputes;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface IMemberDisputesService {
    static final String MD_KEY_DEFAULT = "KEY_DEFAULT";
    static final String MD_OBJECT_HD = "memdispute_";
    static final String MD_LIST_ALL_MEMBER_MD = "allMemDisputesList";
    static final String MD_LIST_MEMBER_ALL_MD_HD = "memDisputesList_";

    static final String MD_STATUS_SUCCESS = "SC";
    static final String MD_STATUS_FAILED = "FD";
    static final String MD_STATUS_LIST_UPDATE_FAILED = "LUFD";

    ISortList getAllMemMDList() throws Exception;

    ISortList getMemAllMDList(String memberId) throws Exception;

    JSONObject saveMemberDispute(JSONObject jobj) throws Exception;

    JSONObject updateMemberDispute(JSONObject jobj) throws Exception;

    JSONObject deleteMemberDisputes(JSONObject jobj) throws Exception;

    JSONObject getMemberDispute(String mdId);
}

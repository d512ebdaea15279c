/*
 * Manages admin user records, using the storage and helpers inherited from UserService. Each admin
 * is stored as JSON under its id and indexed in the sort list "Admin2MerchantList_<merchantId>".
 * The index key combines a fixed position of 100 with the creation time in seconds. Every add,
 * update and delete ends by queueing the id for user indexing and sending it through
 * SendUserToDssTask. Deletion is soft: it marks the record, removes it from the head_merchant list
 * and from its groups, clears its login and email keys, and adds it to a recycle list.
 */
package net.taltevan.isone.modules.user.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.lucene.task.UserIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.tasks.dss.SendUserToDssTask;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalAdminService extends UserService {

    /**
     * Called after each add, update and delete, so both the index task and the DSS task see every
     * change.
     */
    public void addIndexingQue(String objId) throws Exception {
        UserIndexingTask.addTaskQueue(objId);
        SendUserToDssTask.sendUsers(objId);
    }

    public String addUser(JSONObject jUser, String merchantId, String userId) throws Exception {
        String id = jUser.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }

        jUser.put("id", id);
        long currentTime = System.currentTimeMillis();
        jUser.put("createUserId", userId);
        jUser.put("createTime", String.valueOf(currentTime));

        jUser.put("lastModifiedUserId", userId);
        // On creation the modified time equals the create time.
        jUser.put("lastModifiedTime", String.valueOf(currentTime));

        String loginId = jUser.optString("loginId");

        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // deleteUser rebuilds this key from the stored createTime, which holds the same
        // millisecond value, so the two keys match.
        sobj.setKey(getPosKeyRevertCreateTime(currentTime, 100));
        getList(merchantId).add(sobj);
        pigeon.getFlexObjectFactory().saveContent(id, jUser.toString());

        if (StringUtils.isNotBlank(loginId)) {
            addMemberField(loginId, id);
        }

        addIndexingQue(id);
        return id;
    }

    public void deleteUser(String delUserId, String userId) throws Exception {
        JSONObject jUser = getUser(delUserId);
        if (jUser == null) {
            return;
        }

        jUser.put("isDeleted", true);
        jUser.put("deleteUserId", userId);
        jUser.put("deleteTime", String.valueOf(System.currentTimeMillis()));

        // createTime is stored as a string; optLong parses it and gives 0 if it is missing.
        long createTime = jUser.optLong("createTime");
        String loginIdKey = getRealLoginKey(jUser.optString("loginId"));
        String emailKey = getRealLoginKey(jUser.optString("email"));

        SortListObject sobj = new SortListObject();
        sobj.setObjid(delUserId);
        sobj.setKey(getPosKeyRevertCreateTime(createTime, 100));
        // Removal is made from the "head_merchant" list only, using the key rebuilt from
        // createTime.
        getList("head_merchant").delete(sobj);

        // Uses the record's "adminGroups" array, whose elements carry a "groupId", to leave each
        // group list.
        IsoneModulesEngine.normalAdminGroupService.deleteAdminFromAllAdminGroup(delUserId, jUser.optJSONArray("adminGroups"));
        pigeon.getFlexObjectFactory().saveContent(loginIdKey, null);
        pigeon.getFlexObjectFactory().saveContent(emailKey, null);
        //更新管理员对象
        pigeon.getFlexObjectFactory().saveContent(delUserId, jUser.toString());

        // The record stays stored, now flagged isDeleted, and is entered in the "recycle_1004"
        // recycle list for head_merchant.
        IsoneModulesEngine.recycleService.add2RecycleList(delUserId, "head_merchant", "recycle_1004");
        addIndexingQue(delUserId);
    }

    public void updateUser(JSONObject jUser, String userId) throws Exception {
        String id = jUser.optString("id");

        jUser.put("lastModifiedUserId", userId);
        jUser.put("lastModifiedTime", String.valueOf(System.currentTimeMillis()));
        // The whole content is replaced, and the merchant list is not changed.
        pigeon.getFlexObjectFactory().saveContent(id, jUser.toString());
        addIndexingQue(id);
    }

    public ISortList getList(String merchantId) throws Exception {
        String listName = "Admin2MerchantList_" + merchantId;
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    public List<JSONObject> getAdminList(String merchantId) throws Exception {
        ISortList slist = getList(merchantId);
        // Reads from position 0 up to the list's current size.
        List<SortListObject> lst = slist.getRange(0, (int) slist.getSize());
        Vector<JSONObject> result = new Vector<JSONObject>();
        for (SortListObject sobj : lst) {
            String colId = sobj.getObjid();
            JSONObject jcolumn = getUser(colId);
            // An entry whose stored user is gone is removed from the list while it is read, so the
            // list is pruned lazily.
            if (jcolumn == null) {
                slist.delete(sobj);
                continue;
            }
            result.add(jcolumn);
        }
        return result;
    }

    public List<JSONObject> getAdminListByPage(String merchantId, int begin, int number) throws Exception {

        ISortList iSortList = getList(merchantId);
        List<SortListObject> lst;

        long rowCount = iSortList.getSize();
        long last;
        // Traced with 25 rows: begin 20 and number 10 give 30 > 25, so getRange(20, 25) is used;
        // begin 0 and number 10 give getRange(0, 10).
        if (begin + number > rowCount) {
            last = (int) iSortList.getSize();
        } else {
            last = number;
        }


        lst = iSortList.getRange(begin, (int) last);
        Vector<JSONObject> result = new Vector<JSONObject>();
        for (SortListObject sobj : lst) {
            String colId = sobj.getObjid();
            JSONObject jcolumn = getUser(colId);
            if (jcolumn == null) {
                // Missing users are pruned here just as in getAdminList.
                iSortList.delete(sobj);
                continue;
            }
            result.add(jcolumn);
        }


        return result;
    }

    private String getPosKeyRevertCreateTime(long createTime, int pos) throws Exception {

        // Milliseconds are reduced to seconds; for example, 5,000 ms becomes 5. The result is
        // joined to a 5-digit position string with "_".
        long time = createTime / 1000;
        String key = CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(time, 11);
        return key;
    }
}

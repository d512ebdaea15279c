/*
 * Manages member records stored as JSON documents in the pigeon flex object store, plus sorted
 * lists that index them. addUser and register create a record, add it to the "User" list under a
 * key from getPosKeyRevertCreateTime, save it and queue it for indexing. updateUser saves changes,
 * requeues indexing and fires "userUpdated"; deleteUser flags the record deleted, drops it from
 * the list and fires "userDeleted". Group membership lives in the user's "memberGroups" object,
 * keyed either by "<groupType>_group" (updateMemberGroup) or by the group id itself
 * (addUserToGroup), and each group change here ends in updateUser. The list readers prune entries
 * whose record no longer loads.
 */
package net.taltevan.isone.modules.user.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.lucene.task.AccountIndexingTask;
import net.taltevan.isone.lucene.task.UserIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.ordereventbus.impl.AdvancedEventBus;
import net.taltevan.isone.modules.user.MemberGradeUtil;
import net.taltevan.isone.tasks.dss.SendUserToDssTask;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NormalMemberService extends UserService {

    // 添加到索引队列
    public void addIndexingQue(String objId) throws Exception {
        // Called by addUser, updateUser and deleteUser after they write, so the user search index
        // task and the DSS send task both pick up the latest state of the record.
        UserIndexingTask.addTaskQueue(objId);
        SendUserToDssTask.sendUsers(objId);
    }

    public String addUser(JSONObject jUser, String userId) throws Exception {
        // A caller-supplied id is kept; only a blank one gets a newly generated id.
        String id = jUser.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }

        // With no operator id the user is recorded as created by itself, so createUserId and
        // lastModifiedUserId both equal the new id.
        if (userId == null) {
            userId = id;//说明是系统新增用户
        }
        jUser.put("id", id);

        // A nonzero createTime already in the JSON is kept, for example for imported users; 0 or a
        // missing value means now. The create and last-modified stamps get this same value, stored
        // as strings.
        long currentTime = jUser.optLong("createTime");
        if (currentTime == 0)
            currentTime = System.currentTimeMillis();
        jUser.put("createUserId", userId);
        jUser.put("createTime", String.valueOf(currentTime));
        jUser.put("lastModifiedUserId", userId);
        jUser.put("lastModifiedTime", String.valueOf(currentTime));

        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // Position 100 plus the create time forms the list key; deleteUser rebuilds this same key
        // from the saved createTime to remove the entry, so createTime must stay unchanged after
        // creation.
        sobj.setKey(getPosKeyRevertCreateTime(currentTime, 100));
        getList().add(sobj);

        pigeon.getFlexObjectFactory().saveContent(id, jUser.toString());

        addIndexingQue(id);
        return id;
    }

    /**
     * 获取某个用户集合用到的ISoneListId
     *
     * @return
     * @throws Exception
     */
    public ISortList getList() throws Exception {
        // Every user created through addUser is added to this single list; getUserCount,
        // getAllUserList, getUserListByPage and getAllUserIds all read it.
        String listName = "User";
        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * 获取某个用户集合用到的ISoneListId
     *
     * @return
     * @throws Exception
     */
    public ISortList getList(String groupId) throws Exception {
        // One list per group, for example "User_c_101"; the deprecated updateMemberGroup moves
        // users between these lists.
        String listName = "User_" + groupId;
        return pigeon.getListFactory().getList(listName, true);
    }

    /*
     * 获取取自第三方渠道的会员集合
     */
    public ISortList getMemberListFromThird(String thirdId) throws Exception {
        // One list per third-party channel, named "ThirdUser_" plus the channel id.
        String listName = "ThirdUser_" + thirdId;
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    /**
     * 添加到取自第三方渠道的会员集合
     *
     * @param thirdId
     * @param jUser
     */
    public void add2MemberListFromThird(String thirdId, JSONObject jUser) {
        // Uses the same key form as the main list, position 100 plus createTime, so a JSON without
        // createTime gets the key for time 0. Any exception is caught and ignored, so callers
        // never see a failure.
        try {
            String userId = jUser.optString("id");
            long createTime = jUser.optLong("createTime");
            SortListObject sobj = new SortListObject();
            sobj.setObjid(userId);
            sobj.setKey(getPosKeyRevertCreateTime(createTime, 100));
            getMemberListFromThird(thirdId).add(sobj);
        } catch (Exception e) {

        }

    }

    public List<JSONObject> getAllUserList() throws Exception {
        ISortList slist = getList();
        // Reads the whole list, from position 0 to its current size.
        List<SortListObject> lst = slist.getRange(0, (int) slist.getSize());

        Vector<JSONObject> result = new Vector<JSONObject>();
        for (SortListObject sobj : lst) {
            String colId = sobj.getObjid();
            JSONObject jUser = getUser(colId);
            if (jUser == null) {// 清除列表中已不存在的用户
                slist.delete(sobj);
            } else {
                result.add(jUser);
            }
        }

        return result;
    }

    public List<JSONObject> getUserListByPage(int begin, int number) throws Exception {
        ISortList iSortList = getList();
        long rowCount = iSortList.getSize();
        long last;
        // When the page would run past the end, the range's second argument becomes the full list
        // size instead of number; for example size 25, begin 20, number 10 gives 30 > 25, so 25 is
        // passed, while begin 0, number 10 passes 10.
        if (begin + number > rowCount) {
            last = (int) iSortList.getSize();
        } else {
            last = number;
        }
        List<SortListObject> lst = iSortList.getRange(begin, (int) last);

        Vector<JSONObject> result = new Vector<JSONObject>();
        for (SortListObject sobj : lst) {
            String colId = sobj.getObjid();
            JSONObject jcolumn = getUser(colId);
            // As in getAllUserList, entries whose record cannot be loaded are removed from the
            // list, so a page may hold fewer users than requested.
            if (jcolumn == null) {
                iSortList.delete(sobj);
            } else {
                result.add(jcolumn);
            }
        }
        return result;
    }

    /**
     * 获取用户总数
     *
     * @return
     * @throws Exception
     */
    public int getUserCount() throws Exception {
        return (int) getList().getSize();
    }

    public void deleteUser(String delUserId, String userId) throws Exception {
        JSONObject jUser = getUser(delUserId);
        if (jUser == null) {
            // A missing record is still queued so any stale index entry for that id gets
            // refreshed.
            addIndexingQue(delUserId);
            return;// 根本不存在该用户，也就不需要再删除了
        }
        // The record is kept in storage and only flagged with isDeleted, deleteUserId and
        // deleteTime.
        jUser.put("isDeleted", true);
        jUser.put("deleteUserId", userId);
        jUser.put("deleteTime", String.valueOf(System.currentTimeMillis()));

        // The login and email lookup keys are resolved from the record first so their stored
        // entries can be cleared with null content below.
        String loginIdKey = getRealLoginKey(jUser.optString("loginId"));
        String emailKey = getRealLoginKey(jUser.optString("email"));

        long createTime = jUser.optLong("createTime");
        SortListObject sobj = new SortListObject();
        sobj.setObjid(delUserId);
        // Rebuilt exactly as addUser built it from the same createTime, so the delete below
        // matches the stored list entry.
        sobj.setKey(getPosKeyRevertCreateTime(createTime, 100));

        // 清除缓存
        pigeon.getFlexObjectFactory().saveContent(loginIdKey, null);
        pigeon.getFlexObjectFactory().saveContent(emailKey, null);
        pigeon.getFlexObjectFactory().saveContent(delUserId, jUser.toString());
        getList().delete(sobj);
        // The deleted user goes into the "recycle_1003" recycle list under head_merchant.
        IsoneModulesEngine.recycleService.add2RecycleList(delUserId, "head_merchant", "recycle_1003");
        addIndexingQue(delUserId);
        String userEWalletAccountId = IsoneModulesEngine.accountService.getId(delUserId, "head_merchant", "eWallet");// 重建该用户电子钱包以及购物积分帐号的索引
        String userIntegralAccountId = IsoneModulesEngine.accountService.getId(delUserId, "head_merchant", "shoppingIntegral");
        // Both account ids are queued together as one comma-joined string.
        AccountIndexingTask.addTaskQueue(userEWalletAccountId + "," + userIntegralAccountId);
        HashMap<String, Object> ctx = new HashMap<String, Object>();
        ctx.put("user_id", delUserId);
        ctx.put("user_object", jUser);
        ctx.put("operator_user_id", userId);
        // Listeners receive the record already flagged isDeleted, plus the id of the operator who
        // deleted it.
        AdvancedEventBus.fire("userDeleted", ctx);
    }

    public String getPosKeyRevertCreateTime(long createTime, int pos) throws Exception {
        // Milliseconds are cut to whole seconds, for example 1500000000123 becomes 1500000000,
        // which is then formatted at width 11 by the reverting helper and prefixed with pos at
        // width 5 and an underscore.
        long time = createTime / 1000;
        String key = CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(time, 11);
        return key;
    }

    public void updateUser(JSONObject jUser, String userId) throws Exception {
        String id = jUser.optString("id");
        // The JSON must already carry its id; the save overwrites the stored record at that id and
        // leaves the "User" list untouched.
        jUser.put("lastModifiedUserId", userId);
        jUser.put("lastModifiedTime", String.valueOf(System.currentTimeMillis()));
        pigeon.getFlexObjectFactory().saveContent(id, jUser.toString());
        addIndexingQue(id);
        HashMap<String, Object> ctx = new HashMap<String, Object>();
        ctx.put("user_id", id);
        ctx.put("user_object", jUser);
        ctx.put("operator_user_id", userId);
        // Fired only after the save and the indexing queue, so listeners see stored data.
        AdvancedEventBus.fire("userUpdated", ctx);
    }

    /**
     * Walks depth first: each child is appended before its own descendants, and the same result
     * list is passed through every recursive call.
     */
    private List<JSONObject> getAllMemberGroup(List<JSONObject> result, JSONObject parent, String merchantId) throws Exception {
        if (result == null) {
            result = new Vector<JSONObject>();
        }
        // isPerMerchant selects the child lookup scoped to merchantId; otherwise children are
        // looked up by parent id alone.
        boolean isPerMerchant = parent.optBoolean("isPerMerchant");
        List<JSONObject> children;
        if (isPerMerchant) {
            children = IsoneBaseEngine.columnService.getAllColumnChildren(merchantId, parent.optString("id"));
        } else {
            children = IsoneBaseEngine.columnService.getAllColumnChildren(parent.optString("id"));
        }

        for (JSONObject jColumn : children) {
            if (jColumn == null) {
                continue;
            }

            result.add(jColumn);
            result = getAllMemberGroup(result, jColumn, merchantId);

            // The size check follows each child's whole subtree, so the result can end slightly
            // above 100; once past it, every enclosing loop also breaks as the recursion returns
            // and no further siblings are read.
            if (result.size() > 100) { // 100只是假定的一个组上限
                break;
            }

        }
        return result;
    }

    /**
     * 取到系统会员父节点的所有子栏目和某个商家会员父节点的所有子栏目
     *
     * @param systemParentId   系统会员父节点id
     * @param merchantParentId 商家父节点id
     * @param merchantId       商家id
     * @return
     * @throws Exception
     */
    public List<JSONObject> getAllMemberGroups(String systemParentId, String merchantParentId, String merchantId) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();

        JSONObject jSystemParent = IsoneBaseEngine.columnService.getColumn(systemParentId);
        if (jSystemParent != null) {
            // The system tree is always walked with "head_merchant" as the merchant id.
            result = getAllMemberGroup(result, jSystemParent, "head_merchant");
        }

        JSONObject jMerchantParent = IsoneBaseEngine.columnService.getColumn(merchantParentId);
        // The merchant tree is added only when its parent column exists and merchantId is not
        // blank.
        if (jMerchantParent != null && StringUtils.isNotBlank(merchantId)) {
            result = getAllMemberGroup(result, jMerchantParent, merchantId);
        }

        return result;
    }

    /**
     * 改变某个分组类型的当前小组,如果已在该小组则不做修改
     *
     * @param jUser
     * @param groupType   资源组类型
     * @param newGroupId
     * @return 0 程序错误异常, 1 修改成功, 2 当前组相同, 不需要修改
     */
    public String updateMemberGroup(JSONObject jUser, String groupType, String newGroupId) {
        try {
            if (jUser == null) {
                return "0";
            }
            String userId = jUser.optString("id");
            // Entries are keyed by type, so each type holds one current group; groupType "c_101"
            // gives the key "c_101_group".
            String key = groupType + "_group";
            JSONObject memberGroups = jUser.optJSONObject("memberGroups");
            if (memberGroups == null) { //如果之前没有memberGroups节点,
                memberGroups = new JSONObject();
                jUser.put("memberGroups", memberGroups);
            }
            JSONObject jMemberGroup = memberGroups.optJSONObject(key);
            if (jMemberGroup != null) {
                String groupId = jMemberGroup.optString("groupId");
                String beginTime = jMemberGroup.optString("createTime");
                // Already in this group: returns "2" without saving anything.
                if (groupId.equals(newGroupId)) {//已是当前组
                    return "2";
                }
            }

            long createTime = System.currentTimeMillis();
            // The id path that getColumnIdPath returns for newGroupId against "c_101", joined with
            // ";" and closed with a trailing ";".
            String allGroupIds = IsoneBaseEngine.columnService.getColumnIdPath(newGroupId, "c_101", ";") + ";";

            JSONObject newMemberGroup = new JSONObject();
            newMemberGroup.put("groupId", newGroupId);
            newMemberGroup.put("allGroupId", allGroupIds);
            newMemberGroup.put("createTime", String.valueOf(createTime));

            // Replaces any earlier entry of this type, so only the newest group of a type is kept.
            memberGroups.put(key, newMemberGroup);

            updateUser(jUser, "u_sys");    // 系统自动修改用户组
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    @Override
    public void addUserToGroup(String userId, String newGroupId, long beginTime, long endTime) throws Exception {
        JSONObject jUser = getUser(userId);
        JSONObject memberGroups = MemberGradeUtil.getMemberGroups(jUser);
        if (memberGroups == null) {
            memberGroups = new JSONObject();
            jUser.put("memberGroups", memberGroups);
        }
        JSONObject jMemberGroup = null;
        // Entries here are keyed by the group id itself, not "<type>_group"; an existing entry
        // keeps its createTime and only gets new begin and end times.
        if (memberGroups.has(newGroupId)) {
            jMemberGroup = memberGroups.getJSONObject(newGroupId);
            jMemberGroup.put("beginTime", String.valueOf(beginTime));
            jMemberGroup.put("endTime", String.valueOf(endTime));
        } else {
            jMemberGroup = new JSONObject();
            jMemberGroup.put("groupId", newGroupId);
            jMemberGroup.put("createTime", String.valueOf(System.currentTimeMillis()));
            jMemberGroup.put("beginTime", String.valueOf(beginTime));
            jMemberGroup.put("endTime", String.valueOf(endTime));
            memberGroups.put(newGroupId, jMemberGroup);
        }
        // Saved with the user's own id as the operator.
        updateUser(jUser, userId);
    }

    /**
     * 改变某个分组类型的当前小组,同时将用户从原小组的名单列表移到新小组的名单列表
     *
     * @param jUser
     * @param groupType
     * @param newGroupId
     * @param beginTime
     * @param endTime
     * @return
     */
    @Deprecated
    public boolean updateMemberGroup(JSONObject jUser, String groupType, String newGroupId, long beginTime, long endTime) {
        try {
            if (jUser == null) {
                return false;
            }
            String userId = jUser.optString("id");
            String key = groupType + "_group";
            JSONObject memberGroups = MemberGradeUtil.getMemberGroups(jUser);
            if (memberGroups == null) { //如果之前没有memberGroups节点,
                memberGroups = new JSONObject();
                jUser.put("memberGroups", memberGroups);
            }
            JSONObject jMemberGroup = MemberGradeUtil.getMemberGroup(jUser, groupType);
            if (jMemberGroup != null) {
                //从原先的小组中移除该名单
                String groupId = jMemberGroup.optString("groupId");
                // The old group's list entry was keyed by this createTime string, the same key
                // written for the new group below, so the delete targets the entry added earlier.
                String oldBeginTime = jMemberGroup.optString("createTime");
                SortListObject oldObj = new SortListObject();
                oldObj.setObjid(userId);
                oldObj.setKey(oldBeginTime);
                getList(groupId).delete(oldObj);
            }

            long createTime = System.currentTimeMillis();
            String allGroupIds = IsoneBaseEngine.columnService.getColumnIdPath(newGroupId, "c_101", ";") + ";";

            JSONObject newMemberGroup = new JSONObject();
            newMemberGroup.put("groupId", newGroupId);
            newMemberGroup.put("allGroupId", allGroupIds);
            newMemberGroup.put("createTime", String.valueOf(createTime));
            newMemberGroup.put("beginTime", String.valueOf(beginTime));
            newMemberGroup.put("endTime", String.valueOf(endTime));

            // Replaces the previous entry of this type in the user's memberGroups.
            memberGroups.put(key, newMemberGroup);

            //将名单添加到新组中
            SortListObject newObj = new SortListObject();
            newObj.setObjid(userId);
            newObj.setKey(String.valueOf(createTime));
            // The new list entry's key equals the createTime stored in the entry, keeping a later
            // move able to find it.
            getList(newGroupId).add(newObj);

            updateUser(jUser, "u_sys");    // 系统自动修改用户组
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void removeUserFromGroup(String userId, String groupId) throws Exception {
        //1.从用户属性中移除
        JSONObject objectUser = IsoneModulesEngine.userService.getUser(userId);
        JSONObject memberGroups = objectUser.optJSONObject("memberGroups");
        if (memberGroups == null) {
            return;
        }
        // 1.1 如果用户属性文档中的索引key和结点的属性一致,则可以快速移除
        if (memberGroups.has(groupId)) {
            memberGroups.remove(groupId);
        } else {
            // 1.2 遍历查找移除
            Map m = memberGroups.getObjectMap();
            Iterator it = m.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                JSONObject jGroup = (JSONObject) entry.getValue();
                String gid = jGroup.optString("groupId");
                if (StringUtils.equals(gid, groupId)) {
                    it.remove();
                }
            }
        }
        // Saved even when nothing matched, with userId as the operator.
        updateUser(objectUser, userId);
    }

    @Override
    public Collection<String> getAllEffectiveGroupIds(String userId) throws Exception {
        JSONObject jUser = getUser(userId);
        return getAllEffectiveGroupIds(jUser);
    }


    public JSONArray getAllEffectiveGroupIdsByCache(JSONObject jUser) throws Exception {
        // Holds the same ids as getAllEffectiveGroupIds, copied into a JSONArray.
        JSONArray result = new JSONArray();
        Collection<String> groupIds = getAllEffectiveGroupIds(jUser);
        for (String gid : groupIds) {
            result.put(gid);
        }
        return result;
    }

    @Override
    public Collection<String> getAllEffectiveGroupIds(JSONObject jUser) throws Exception {
        // A set, so an id on the path of several groups appears once.
        Set<String> result = new HashSet<String>();
        if (jUser != null) {
            JSONObject jMemberGroups = jUser.optJSONObject("memberGroups");
            // A user with no group entries belongs only to the default group "c_101".
            if (jMemberGroups == null || jMemberGroups.length() == 0) {
                result.add("c_101");
            } else {
                Map groupMap = jMemberGroups.getObjectMap();
                Iterator it = groupMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    JSONObject jGroupItem = (JSONObject) entry.getValue();
                    String groupId = jGroupItem.optString("groupId");
                    //entityColumns get上面所有的allcolumn的列表  返回对象  [{},{},{}]
                    List<JSONObject> entityColumns = IsoneBaseEngine.columnService.getColumnPath(groupId, "c_100");
                    for (JSONObject jCol : entityColumns) {
                        result.add(jCol.optString("id"));
                    }
                }
            }
        }

        // A null user, or paths that yield nothing, also fall back to "c_101".
        if (result.size() == 0) {
            result.add("c_101");
        }

        return result;
    }

    public boolean updateMemberGroup(String userId, String groupType, String newGroupId, long beginTime, long endTime) {
        try {
            JSONObject jUser = getUser(userId);
            JSONObject memberGroups = jUser.optJSONObject("memberGroups");
            // A user with no groups yet is handled entirely by addUserToGroup.
            if (memberGroups == null) {
                addUserToGroup(userId, newGroupId, beginTime, endTime);
                return true;
            }
            //------移除原来的活动组--------
            //1.遍历所有小组,获取该用户对象是否在要修改的新小组之下
            Iterator<Map.Entry> it = memberGroups.getObjectMap().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, JSONObject> entry = it.next();
                String groupId = entry.getValue().optString("groupId");
                // Drops each existing entry for which columnService.contains(newGroupId, groupId)
                // is true, before the new group is added.
                if (IsoneBaseEngine.columnService.contains(newGroupId, groupId)) {
                    it.remove();
                }
            }

            //-----------添加新的活动组---------------
            JSONObject jgroup = new JSONObject();
            jgroup.put("groupId", newGroupId);
            jgroup.put("beginTime", beginTime);
            jgroup.put("endTime", endTime);
            // Keyed by the group id, with begin and end times stored as numbers.
            memberGroups.put(newGroupId, jgroup);

            // The deprecated overload then adds the "<type>_group" entry, moves the user between
            // group lists and saves; its result is returned.
            return updateMemberGroup(jUser, groupType, newGroupId, beginTime, endTime);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String updateMemberGroup(String userId, String groupType, String newGroupId) {
        try {
            // A user that cannot be loaded is passed on as null and gives "0".
            JSONObject jUser = getUser(userId);
            return updateMemberGroup(jUser, groupType, newGroupId);
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    public String updateMemberGroup(String userId, String newGroupId) {
        try {
            // The group type is derived from the group id itself.
            String groupType = MemberGradeUtil.checkMemberGroupType(newGroupId);
            return updateMemberGroup(userId, groupType, newGroupId);
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * 获取某个用户的某个分组类型的当前所属小组
     *
     * @param jUser
     * @param groupType
     * @return
     */
    @Deprecated
    public String getMemberGroupId(JSONObject jUser, String groupType) {
        try {
            JSONObject memberGroups = jUser.optJSONObject("memberGroups");
            if (memberGroups == null) { //如果之前没有memberGroups节点,
                // Every missing case, including any exception, answers with the default group
                // "c_101".
                return "c_101"; // 默认小组
            }
            String key = groupType + "_group";
            JSONObject jMemberGroup = memberGroups.optJSONObject(key);
            if (jMemberGroup == null) {
                return "c_101";
            }
            return jMemberGroup.optString("groupId");
        } catch (Exception e) {
            e.printStackTrace();
            return "c_101";
        }
    }

    public String register(JSONObject jUser, String userId) throws Exception {
        if (jUser == null || jUser.length() == 0) {
            // A null or empty JSON returns null and fires no events.
            return null;
        } else {
            HashMap<String, Object> ctx = new HashMap<String, Object>();
            ctx.put("user_object", jUser);
            // One context map serves both events, so "userRegisterAfter" listeners also see
            // register_time, plus the user_id added after addUser.
            ctx.put("operator_user_id", userId);
            ctx.put("register_time", System.currentTimeMillis());
            AdvancedEventBus.fire("userRegisterBefore", ctx);
            String id = addUser(jUser, userId);
            // Writes the "c_101_group" entry and saves the user a second time with "u_sys" as
            // operator.
            updateMemberGroup(jUser, "c_101", "c_101");     // 所有用户都隶属于默认小组 c_101
            ctx.put("user_id", id);
            AdvancedEventBus.fire("userRegisterAfter", ctx);
            return id;
        }
    }

    public void fireUserEvent(String eventName, JSONObject jUser) throws Exception {
        if (jUser == null) {
            return;
        }
        HashMap<String, Object> ctx = new HashMap<String, Object>();
        // The context carries only the user object; no operator or user id is added.
        ctx.put("user_object", jUser);
        AdvancedEventBus.fire(eventName, ctx);
    }

    @Override
    public List<String> getAllUserIds() throws Exception {
        ISortList list = getList();
        // Collects object ids in the order the range call returns them, without loading or pruning
        // records.
        List<SortListObject> sobjs = list.getRange(0, -1);
        List<String> userIds = new ArrayList<String>();
        for (int i = 0; i < sobjs.size(); i++) {
            userIds.add(sobjs.get(i).getObjid());
        }
        return userIds;

    }
}

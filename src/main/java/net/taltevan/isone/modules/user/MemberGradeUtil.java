/*
 * Reads member-grade data in two forms: the per-user "memberGroups" object, whose entries each
 * hold a groupId and a semicolon-separated allGroupId, and the grade tree stored as columns in
 * IsoneBaseEngine.columnService. Tree walks start at a root column, flatten it depth-first and tag
 * each descendant with the id of the top-level child it sits under as groupTypeId. The bean and
 * by-name lookups are built on that flat list. Name lookups resolve each user entry's groupId to
 * its column or column path, and treat c_101 as the common grade that gives way to any other
 * grade. The only shared state is the nullObject sentinel placed into caller-supplied caches.
 */
package net.taltevan.isone.modules.user;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.user.bean.MemberGroup;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MemberGradeUtil {
    /**
     * 返回用户会员等级
     *
     * @param jMemberUser
     * @return
     */
    public static JSONObject getMemberGroups(JSONObject jMemberUser) throws Exception {
        // A null user gives null rather than throwing, and the callers that read memberGroups rely
        // on this.
        if(jMemberUser==null)
            return null;
        // optJSONObject yields null when the key is absent or its value is not an object.
        return jMemberUser.optJSONObject("memberGroups");
    }

    /**
     * @return 返回所有有效的会员等级 应该只有等级，不该有兑换等级
     * @throws Exception
     */
    public static List<JSONObject> getAllMemberGroups(String groupRootId) throws Exception {
        // Passes includeC101 as false, so c_101 appears in the list only when it is the root
        // itself.
        return getAllMemberGroups(groupRootId, false);
    }

    /**
     * @return 返回所有有效的会员等级 应该只有等级，不该有兑换等级
     * @throws Exception
     */
    public static List<JSONObject> getAllMemberGroups(String groupRootId, boolean includeC101) throws Exception {
        List<JSONObject> groups = new ArrayList<JSONObject>();
        try {
            // groupRootId must be non-null here. c_101 goes first only when the root is some other
            // column, so this branch never adds it twice.
            if (includeC101 && !groupRootId.equals("c_101")) {
                JSONObject commonGroup = IsoneBaseEngine.columnService.getColumn("c_101");
                if (commonGroup != null) {
                    groups.add(commonGroup);
                }
            }
            // The root column is added as returned, even when getColumn gives null, and it gets no
            // groupTypeId.
            JSONObject commonGroup = IsoneBaseEngine.columnService.getColumn(groupRootId);
            groups.add(commonGroup);
            List<JSONObject> list = IsoneBaseEngine.columnService.getAllColumnChildren(groupRootId);
            if (list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    JSONObject jTempGroup0 = list.get(i);
                    String groupTypeId = jTempGroup0.optString("id");
                    // Each direct child of the root is its own grade type. Its id is stamped as
                    // groupTypeId and passed down so every descendant inherits it. Example: root r
                    // with child A, A1 under A and A2 under A1 gives the order r, A, A1, A2, and
                    // A, A1 and A2 all carry groupTypeId A.
                    jTempGroup0.put("groupTypeId", groupTypeId);
                    groups.add(jTempGroup0);
                    getAllGroupChildren(groups, groupTypeId, groupTypeId);
                }
            }
        } catch (Exception e) {
            // The exception is printed and then rethrown, so callers still see the failure.
            e.printStackTrace();
            throw e;
        }
        return groups;
    }

    /**
     * 获取该一级等级的所有子等级
     *
     * @param groups
     * @param groupId
     * @throws Exception
     */
    private static void getAllGroupChildren(List<JSONObject> groups, String groupTypeId, String groupId) throws Exception {
        // Pre-order walk: each node is appended before its own subtree, and recursion goes as deep
        // as the tree. groupTypeId is written onto the objects the service returned.
        List<JSONObject> groupChildren = IsoneBaseEngine.columnService.getAllColumnChildren(groupId);
        if (groupChildren.size() > 0) {
            for (int k = 0; k < groupChildren.size(); k++) {
                JSONObject jTempGroup1 = groupChildren.get(k);
                jTempGroup1.put("groupTypeId", groupTypeId);
                groups.add(jTempGroup1);
                getAllGroupChildren(groups, groupTypeId, jTempGroup1.optString("id"));
            }
        }
    }

    /**
     * @return 返回所有有效的会员等级 应该只有等级，不该有兑换等级
     * @throws Exception
     */
    public static List<MemberGroup> getAllMemberGroupsToBean(String groupRootId) throws Exception {
        List<MemberGroup> groups = new ArrayList<MemberGroup>();
        try {
            // Uses the one-argument form, so a bean for c_101 exists only when c_101 is the root.
            List<JSONObject> jGroups = getAllMemberGroups(groupRootId);
            for (JSONObject g : jGroups) {
                MemberGroup memberGroup = new MemberGroup();
                // Only the column whose id is exactly c_101 is flagged as the common group.
                if (g.optString("id").equals("c_101")) {
                    memberGroup.setCommonGroup(true);
                } else {
                    memberGroup.setCommonGroup(false);
                }
                memberGroup.setId(g.optString("id"));
                memberGroup.setName(g.optString("name"));
                // The root column carries no groupTypeId, so its bean gets the empty string from
                // optString.
                memberGroup.setGroupTypeId(g.optString("groupTypeId"));
                memberGroup.setIcon(g.optString("gradeLogo"));
                groups.add(memberGroup);
            }
        } catch (Exception e) {
            // Unlike getAllMemberGroups, the failure is swallowed here. The caller gets whatever
            // beans were built before it, which may be an empty list.
            e.printStackTrace();
        }
        return groups;
    }

    /**
     * @return 返回所有的会员等级 应该只有等级，不该有兑换等级
     * @throws Exception
     */
    public static String[] getAllMemberGroupId(JSONObject jMemberUser, String groupType) throws Exception {
        JSONObject memberGroups = MemberGradeUtil.getMemberGroups(jMemberUser);
        if (memberGroups != null) {
            // Entries in memberGroups are keyed by the grade type followed by "_group". For
            // example, type "vip" reads "vip_group".
            String key = groupType + "_group";
            JSONObject jMemberGroup = memberGroups.optJSONObject(key);
            if (jMemberGroup != null) {
                String allGroupId = jMemberGroup.optString("allGroupId");
                // split drops trailing empty parts but keeps leading and inner ones. "a;b;" gives
                // [a, b], and a missing allGroupId gives one empty string. Null is returned only
                // when the user or the entry is missing.
                return allGroupId.split(";");
            }
        }
        return null;
    }

    /**
     * 获取用户所有等级ID 包括分析到的如满多少金额是VIP 所以会一个用户有多个等级
     *
     * @param jMemberUser
     * @return
     * @throws Exception
     */
    public static List<String> getAllMemberGroupIds(JSONObject jMemberUser) throws Exception {
        List<String> result = new ArrayList<String>();
        JSONObject jMemberGroups = getMemberGroups(jMemberUser);
        if (jMemberGroups != null) {
            // Merges allGroupId from every entry, skipping blank ids and repeats and keeping
            // first-seen order. Example: entries "a;b" and "b;;c" give [a, b, c].
            Map groupMap = jMemberGroups.getObjectMap();
            Iterator it = groupMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                // Every value in memberGroups is assumed to be a JSONObject. Any other value type
                // makes this cast throw.
                JSONObject jGroupItem = (JSONObject) entry.getValue();
                String allGroupId = jGroupItem.optString("allGroupId");
                String[] allGIds = allGroupId.split(";");
                for (int i = 0; i < allGIds.length; i++) {
                    String groupId = allGIds[i];
                    if (StringUtils.isNotBlank(groupId)) {
                        if (!result.contains(groupId)) {
                            result.add(groupId);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * @return 返回会员等级名称
     * @throws Exception
     */
    public static String getMemberGroupName(JSONObject jMemberUser, String groupType) throws Exception {
        // The grade type is matched against the third column of each grade's path under c_100 in
        // getMemberGroupNameByGroupId.
        return getMemberGroupNameByGroupId(jMemberUser, groupType);
    }

    // 缓存中标记不存在的等级
    static JSONObject nullObject = new JSONObject();

    /**
     * @return 返回会员等级名称
     * @throws Exception
     */
    public static String getMemberAllGroupName(JSONObject jMemberUser, HashMap<String, JSONObject> memberGroupCache) throws Exception {
        // Joins with ";" the names of the columns that the groupIds of the memberGroups entries
        // resolve to, in map iteration order.
        String result = "";
        JSONObject jMemberGroups = getMemberGroups(jMemberUser);
        if (jMemberGroups == null) {
            return result;
        }
        // With a null cache a fresh map is made and nothing is reused. Passing one map across many
        // users saves repeated getColumn calls.
        if (memberGroupCache == null) {
            memberGroupCache = new HashMap<String, JSONObject>();
        }
        List<JSONObject> allGroups = new ArrayList<JSONObject>();
        Map groupMap = jMemberGroups.getObjectMap();
        Iterator it = groupMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            JSONObject jGroupItem = (JSONObject) entry.getValue();
            String groupId = jGroupItem.optString("groupId");
            JSONObject jColumn = memberGroupCache.get(groupId);
            if (jColumn == null) {
                jColumn = IsoneBaseEngine.columnService.getColumn(groupId);
                if (jColumn == null) {
                    // A missing column is cached as the shared nullObject, so later lookups of
                    // that id skip the service. The identity check below keeps the sentinel out of
                    // the result.
                    memberGroupCache.put(groupId, nullObject);
                } else {
                    memberGroupCache.put(groupId, jColumn);
                }
            }
            if (jColumn != null && jColumn != nullObject) {
                allGroups.add(jColumn);
            }
        }
        // With more than one grade, c_101 is left out. If every grade was c_101, the first grade's
        // name is used so the result is not empty. Example: [c_101 "Common", A "Gold"] gives
        // "Gold".
        if (allGroups.size() > 1) {
            // 当有个多等级时 普通会员不出现
            for (JSONObject jGroup : allGroups) {
                if (jGroup.optString("id").equals("c_101")) {
                    continue;
                }
                if (result.equals("")) {
                    result += jGroup.optString("name");
                } else {
                    result += ";" + jGroup.optString("name");
                }
            }
            if (result.equals("")) {
                result = allGroups.get(0).optString("name");
            }
        } else {
            // A single grade is listed as it is, even when it is c_101. No grades gives "".
            for (JSONObject jGroup : allGroups) {
                if (result.equals("")) {
                    result += jGroup.optString("name");
                } else {
                    result += ";" + jGroup.optString("name");
                }
            }
        }
        return result;
    }

    /**
     * @return 返回会员等级名称
     * @throws Exception
     */
    public static String getMemberAllGroupName(JSONObject jMemberUser) throws Exception {
        return getMemberAllGroupName(jMemberUser, null);
    }

    /**
     * 获取会员等级Logo
     *
     * @param jMemberUser
     * @return
     * @throws Exception
     */
    public static String getMemberGroupLogo(JSONObject jMemberUser, String groupType) throws Exception {
        // A null user gives an empty string, not null.
        if(jMemberUser==null)
            return "";
        String result = "";
        JSONObject jGroup = getMemberGroup(jMemberUser, groupType);
        if (jGroup == null) {
            return result;
        }
        // optString gives "" when the column has no gradeLogo.
        result = jGroup.optString("gradeLogo");
        return result;
    }

    /**
     * 获取用户指定会员等级
     *
     * @param jMemberUser
     * @param groupType
     * @return
     * @throws Exception
     */
    public static JSONObject getMemberGroup(JSONObject jMemberUser, String groupType) throws Exception {
        if(jMemberUser==null){
            return null;
        }
        // memberService supplies the grade id for this type, and it is then resolved to its full
        // column.
        String groupId = IsoneModulesEngine.memberService.getMemberGroupId(jMemberUser, groupType);
        return IsoneBaseEngine.columnService.getColumn(groupId);
    }

    /**
     * 获取等级ID 所在的等级分类
     *
     * @param groupId
     * @return
     */
    public static String checkMemberGroupType(String groupId) {
        try {
            // The path is read from c_101 downward, so index 0 is c_101 and index 1 is the grade
            // type directly under it.
            List<JSONObject> paths = IsoneBaseEngine.columnService.getColumnPath(groupId, "c_101", true);
            // A path with fewer than two entries throws here. The catch then turns that, like any
            // service failure, into the c_101 default.
            JSONObject groupTypeColumn = paths.get(1); // 因为第一级为c_101
            if (groupTypeColumn != null) {
                return groupTypeColumn.optString("id");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "c_101";
    }

    /**
     * 根据会员等级名称获取会员等级
     *
     * @param memberGroupName 会员等级名称
     * @param groupRootId     等级所在根ID
     * @return
     * @throws Exception
     */
    public static JSONObject getMemberGroupByName(String memberGroupName, String groupRootId) throws Exception {
        // Blank name or root short-circuits to null without a service call.
        if (StringUtils.isBlank(memberGroupName) || StringUtils.isBlank(groupRootId)) {
            return null;
        }
        // c_101 is searched only when it is the root.
        List<JSONObject> groupList = getAllMemberGroups(groupRootId);
        if (groupList == null || groupList.size() == 0) {
            return null;
        }
        for (JSONObject group : groupList) {
            String groupName = group.optString("name");
            // Only the search name is trimmed. Column names must match exactly and
            // case-sensitively, and the first match in depth-first order wins when names repeat.
            if (memberGroupName.trim().equals(groupName)) {
                return group;
            }
        }
        return null;
    }

    public static boolean checkMemberGroup(String userId, String userGroupId) throws Exception {
        // Linear scan with exact string equality over the user's effective grade ids from
        // memberService.
        Collection<String> groupIds = IsoneModulesEngine.memberService.getAllEffectiveGroupIds(userId);
        for (String entityId : groupIds) {
            if (entityId.equals(userGroupId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取用户所在所有等级
     *
     * @param userId
     * @return
     * @throws Exception
     */
    public static JSONArray getAllEffectiveGroupIds(String userId) throws Exception {
        JSONArray result = new JSONArray();
        // Copies the ids into a JSONArray in the collection's iteration order.
        Collection<String> groupIds = IsoneModulesEngine.memberService.getAllEffectiveGroupIds(userId);
        for (String entityId : groupIds) {
            result.put(entityId);
        }
        return result;
    }

    /**
     * 获取个人中心用户显示所在等级 <br>
     * 1 优先显示普通等级以上的 <br>
     * 2 且取会员等级最深一级
     *
     * @param jUser
     * @return
     * @throws Exception
     */
    public static Collection<String> getShowMemberGroups(JSONObject jUser) throws Exception {
        // A set removes duplicate name paths, so the result has no stable order.
        Set<String> result = new HashSet<String>();
        JSONObject jCommonGroup = IsoneBaseEngine.columnService.getColumn("c_101");
        // The c_101 column must exist, because its name is read without a null check. jUser must
        // also be non-null.
        String commonName = jCommonGroup.optString("name");
        JSONObject jMemberGroups = jUser.optJSONObject("memberGroups");
        if (jMemberGroups != null) {
            Map groupMap = jMemberGroups.getObjectMap();
            Iterator it = groupMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                JSONObject jGroupItem = (JSONObject) entry.getValue();
                String groupId = jGroupItem.optString("groupId");
                // Each grade becomes its "/"-joined name path under c_100 with the first element
                // left out.
                String entityColumns = IsoneBaseEngine.columnService.getColumnNamePathWithoutFirst(groupId, "c_100", "/");
                // Paths that are a suffix of the common grade's name are dropped. This drops the
                // common grade itself and also an empty path. Example: common name "Member" drops
                // "Member" but keeps "VIP/Gold".
                if (!commonName.endsWith(entityColumns)) {
                    result.add(entityColumns);
                }
            }
        }
        // The common grade's name is shown only when no other grade remains.
        if (result.size() == 0) {
            result.add(commonName);
        }
        return result;
    }

    /**
     * 获取个人中心用户显示所在给定等级 <br>
     * 1 优先显示普通等级以上的 <br>
     * 2 只获取给定等级名称
     *
     * @param jUser
     * @param groupTypeId 等级分类ID
     * @return
     * @throws Exception
     */
    public static String getMemberGroupNameByGroupId(JSONObject jUser, String groupTypeId) throws Exception {
        // Keeps the name of the deepest grade whose path under c_100 has groupTypeId as its third
        // element. When depths are equal, the first entry seen stays.
        String result = "";
        int level = 0;
        JSONObject jMemberGroups = jUser.optJSONObject("memberGroups");
        if (jMemberGroups != null) {
            Map groupMap = jMemberGroups.getObjectMap();
            Iterator it = groupMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                JSONObject jGroupItem = (JSONObject) entry.getValue();
                String groupId = jGroupItem.optString("groupId");
                List<JSONObject> entityColumns = IsoneBaseEngine.columnService.getColumnPath(groupId, "c_100", true);
                // A path shorter than three columns cannot contain a grade type, so it is skipped.
                if (entityColumns.size() < 3) {
                    continue;
                }
                JSONObject jTypeColumn = entityColumns.get(2); // 第三级是等级分类
                if (jTypeColumn.optString("id").equals(groupTypeId)) {
                    // Path length stands for depth. Example: [root, x, T, G] of length 4 and then
                    // [root, x, T, G, G2] of length 5 for type T give G2's name.
                    int tempLevel = entityColumns.size();
                    if (tempLevel > level) {
                        level = tempLevel;
                        JSONObject jGroupColumn = entityColumns.get(level - 1); // 最后一级是等级
                        result = jGroupColumn.optString("name");
                    }
                }
            }
        }

        // The fixed common-member name is the fallback when nothing matches, including when the
        // user has no memberGroups.
        if (result.equals("")) {
            result = "普通会员";
        }
        return result;
    }
}

/*
 * Keeps SaaS user groups as JSON objects in the flex object factory and relates them through
 * sorted id lists: per merchant, a user-to-groups list and a group-to-users list, plus a children
 * list per parent group with a shared root list for groups without a real parent. Membership
 * writes touch both membership lists together, and removeUserGroup reads the children and user
 * lists to refuse a group that still has either. Effective groups come from walking each direct
 * group up through its stored parent ids.
 */
package net.taltevan.saas.usergroup.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.taltevan.isone.commons.Util;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.saas.usergroup.bean.SaasUserGroup;
import net.taltevan.saas.usergroup.service.ISaasUserGroupService;

import org.apache.commons.lang.StringUtils;

public class NormalSaasGroupService implements ISaasUserGroupService {

    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    ISortList getUser2GroupList(String merchantId, String userId) throws Exception {
        return pigeon.getListFactory()
                .getList("saasUser2Group_" + merchantId + "_" + userId, true);
    }

    ISortList getGroup2UserList(String merchantId, String groupId) throws Exception {
        return pigeon.getListFactory()
                .getList("saasGroup2User_" + merchantId + "_" + groupId, true);
    }

    @Override
    public void addUser2UserGroup(String userId, String merchantId, String userGroupId) throws Exception {
        // Both lists are written in step so that lookups by user and by group agree;
        // removeUserFromUserGroup deletes the same pair.
        getUser2GroupList(merchantId, userId).add(new SortListObject(userGroupId, userGroupId));
        getGroup2UserList(merchantId, userGroupId).add(new SortListObject(userId, userId));
    }

    @Override
    public void removeUserFromUserGroup(String userId, String merchantId, String userGroupId) throws Exception {
        getUser2GroupList(merchantId, userId).delete(new SortListObject(userGroupId, userGroupId));
        getGroup2UserList(merchantId, userGroupId).delete(new SortListObject(userId, userId));
    }

    @Override
    public long getUsersCountOfUserGroup(String merchantId, String userGroupId) throws Exception {
        return getGroup2UserList(merchantId, userGroupId).getSize();
    }

    @Override
    public List<String> getUserIdsOfUserGroup(String merchantId, String userGroupId, int from, int num) throws Exception {
        return Util.getIds(getGroup2UserList(merchantId, userGroupId).getRange(from, num));
    }

    @Override
    public List<SaasUserGroup> getChildren(String merchantId, String userGroupId) throws Exception {
        return Util.getObjects(getChildrenGroupList(merchantId, userGroupId), 0, -1, SaasUserGroup.class, pigeon.getFlexObjectFactory());
    }

    @Override
    public List<String> getUserGroupIdsOfUser(String userId, String merchantId) throws Exception {
        return Util.getIds(getUser2GroupList(merchantId, userId).getRange(0, -1));
    }

    /**
     * Returns the group id followed by its ancestors, nearest first; the first id is added even if
     * no such group is stored. With A under B and B a root group whose parent id is null, the
     * result is [A, B].
     */
    List<String> getParents(String groupId) throws Exception {
        List<String> arr = new ArrayList<String>();
        arr.add(groupId);
        SaasUserGroup group = getSaasUserGroup(groupId);
        while (group != null && group.getParentId() != null) {
            group = getSaasUserGroup(group.getParentId());
            // a root group may carry a blank or "undefined" parent id that resolves to no group
            if (group != null) {
                arr.add(group.getId());
            }
        }
        return arr;
    }

    @Override
    public Collection<String> getEffectiveUserGroupIdsOfUser(String userId, String merchantId) throws Exception {
        // Direct groups come from the user's own list; the HashSet merges their ancestor chains,
        // so a parent shared by two groups appears once and no order is kept. A user in C and D,
        // both under B, gets {C, D, B}.
        List<String> groupIds = Util.getIds(getUser2GroupList(merchantId, userId).getRange(0, -1));
        Set<String> result = new HashSet<String>();
        for (String id : groupIds) {
            result.addAll(getParents(id));
        }
        return result;
    }

    ISortList getChildrenGroupList(String merchantId, String parentId) throws Exception {
        // A blank or "undefined" parent id selects the merchant's root list, so merchant m1 with
        // parent "" uses "saasUserGroupChildren_m1_root".
        if (StringUtils.isBlank(parentId) || StringUtils.equals(parentId, "undefined")) {
            return pigeon.getListFactory()
                    .getList("saasUserGroupChildren_" + merchantId + "_root", true);
        }
        return pigeon.getListFactory()
                .getList("saasUserGroupChildren_" + merchantId + "_" + parentId, true);
    }

    @Override
    public void addUserGroup(SaasUserGroup userGroup) throws Exception {
        String id = "saasUserGroup_" + pigeon.getIdGenerator().getId("saasUserGroup");
        userGroup.setId(id);
        // The object is saved before its id joins the children list of the parent id it carries
        // when added.
        pigeon.getFlexObjectFactory().saveBytes(id, Util.beanToJson(userGroup));
        getChildrenGroupList(userGroup.getMerchantId(), userGroup.getParentId()).add(new SortListObject(userGroup.getId(), userGroup.getId()));
    }

    @Override
    public void updateUserGroup(SaasUserGroup userGroup) throws Exception {
        if (!userGroup.getId().startsWith("saasUserGroup_")) {
            throw new Exception("不是saasUserGroup!");
        }
        // Only the stored JSON is rewritten; the children list entry made by addUserGroup is left
        // where it was.
        pigeon.getFlexObjectFactory().saveBytes(userGroup.getId(), Util.beanToJson(userGroup));
    }

    @Override
    public void removeUserGroup(SaasUserGroup userGroup) throws Exception {
        String id = userGroup.getId();
        if (!id.startsWith("saasUserGroup_")) {
            throw new Exception("不是saasUserGroup!");
        }
        // The group is removed only when its own children list and its user list are both empty;
        // otherwise it throws before anything is changed.
        if (getChildrenGroupList(userGroup.getMerchantId(), userGroup.getId()).getSize() > 0) {
            throw new Exception("有下级组，不能删除。");
        }
        if (getGroup2UserList(userGroup.getMerchantId(), userGroup.getId()).getSize() > 0) {
            throw new Exception("组里有用户，不能删除。");
        }
        // The entry is deleted from the children list of the parent id on the passed object, so
        // that object must carry the parent id the group was added under.
        getChildrenGroupList(userGroup.getMerchantId(), userGroup.getParentId()).delete(new SortListObject(id, id));
        pigeon.getFlexObjectFactory().saveBytes(id, null);
    }

    @Override
    public SaasUserGroup getSaasUserGroup(String id) throws Exception {
        return (SaasUserGroup) Util.getObject(id, SaasUserGroup.class, pigeon.getFlexObjectFactory());
    }
}

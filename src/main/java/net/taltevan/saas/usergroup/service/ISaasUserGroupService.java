/*
 * Declares the user group operations of the SaaS layer: placing users in groups within a merchant
 * and taking them out, reading a group's children through parent ids, listing the groups a user
 * belongs to directly or in effect, and adding, updating, removing, loading and paging groups and
 * their users.
 */
package net.taltevan.saas.usergroup.service;

import java.util.Collection;
import java.util.List;

import net.taltevan.saas.usergroup.bean.SaasUserGroup;

public interface ISaasUserGroupService {
	void addUser2UserGroup(String userId,String merchantId, String userGroupId) throws Exception;

	void removeUserFromUserGroup(String userId,String merchantId, String userGroupId) throws Exception;

	List<SaasUserGroup> getChildren(String merchantId, String parentId) throws Exception;

	List<String> getUserGroupIdsOfUser(String userId,String merchantId) throws Exception;

	Collection<String> getEffectiveUserGroupIdsOfUser(String userId,String merchantId) throws Exception;
	void addUserGroup(SaasUserGroup userGroup) throws Exception;

	void updateUserGroup(SaasUserGroup userGroup) throws Exception;

	void removeUserGroup(SaasUserGroup userGroup) throws Exception;

	SaasUserGroup getSaasUserGroup(String userGroupId) throws Exception;

	long getUsersCountOfUserGroup(String merchantId, String userGroupId) throws Exception;

	List<String> getUserIdsOfUserGroup(String merchantId, String userGroupId, int from, int num) throws Exception;
}

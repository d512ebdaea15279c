package net.taltevan.isone.modules.user;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IAdminGroupService {
	/**
	 * 新增管理员组
	 * @param jAdminGroup
	 * @param merchantId
	 * @return
	 * @throws Exception
	 */
	String addAdminGroup(JSONObject jAdminGroup, String merchantId) throws Exception;

	/**
	 * 删除管理员组
	 * @param groupId
	 * @throws Exception
	 */
	void deleteAdminGroup(String groupId) throws Exception;

	/**
	 * 依组id获取管理员组
	 * @param groupId
	 * @return
	 * @throws Exception
	 */
	JSONObject getAdminGroup(String groupId) throws Exception;

	/**
	 * 修改管理员组
	 * @param jAdminGroup
	 * @param groupId
	 * @throws Exception
	 */
	void updateAdminGroup(final JSONObject jAdminGroup, String groupId) throws Exception;
	
	/**
	 * 取得管理员组列表
	 * @return
	 * @throws Exception
	 */
	ISortList getList() throws Exception;
	
	/**
	 * 取得管理员组数据列表
	 */

    List<JSONObject> getAdminGroupList() throws Exception;

    /**
	 * 获取指定管理员所在的组集合
	 * @param id
	 * @return
	 * @throws Exception
	 */
	ISortList getAdmin2GroupList(String id)throws Exception;
	
	/**
	 * 把管理员加入管理员组
	 * @param adminId
	 * @param groupId
	 */
	void addAdmin2AdminGroup(final String adminId, String groupId) throws Exception ;

	/**
	 * 把管理员从指定的管理员组中删除
	 * @param adminId
	 * @param groupId
	 * @throws Exception
	 */
	void deleteAdminFromAdminGroup(final String adminId, final String groupId) throws Exception;

	/**
	 * 从指定管理员所在的所有组中删除指定管理员
	 * @param adminId
	 * @param groupIds
	 * @throws Exception
	 */
	void deleteAdminFromAllAdminGroup(final String adminId,JSONArray groupIds)throws Exception;
	
	List<JSONObject> getListData(List<SortListObject> sortList,boolean isFull)throws Exception;
	
	List<JSONObject> getListDataByIds(List<String> ids,boolean isFull)throws Exception;
}

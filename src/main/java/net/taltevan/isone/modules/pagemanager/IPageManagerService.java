/*
 * Declares the operations for page-manager entries and friend links, grouped by merchant and
 * column: adding, updating, repositioning and deleting entries, fetching their ordered sort list,
 * and loading the stored JSON for listed ids. Write methods take the acting user so the
 * implementation can stamp creator, modifier or deleter fields on the stored object.
 */
package net.taltevan.isone.modules.pagemanager;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IPageManagerService {

	void addPageManager(JSONObject jPageManager,String userId,String columnId,String merchantId) throws Exception;

	boolean updatePageManager(String id,JSONObject jPageManager,String userId,String columnId,String merchantId) throws Exception;

	/**
	 * 更新一个页面管理的新排序值
	 * @param id
	 * @param pos
	 * @param userId
	 * @param columnId
	 * @param merchantId
	 * @return
	 * @throws Exception
	 */
	boolean updatePos(String id, int pos, String userId, String columnId, String merchantId) throws Exception;

	boolean deletePageManager(String id,String userId,String columnId,String merchantId) throws Exception;

	JSONObject getPageManager(String id) throws Exception;

	/**
	 * 获得列表的排序列表
	 * @param columnId
	 * @param merchantId
	 * @return
	 * @throws Exception
	 */
	ISortList getList(String columnId,String merchantId) throws Exception;

    /**
     * With keepNull true, an id whose stored content is blank yields a null entry instead of being
     * dropped, so positions can line up with the input list.
     */
    List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception;

    /**
     * 获得所有内容
     * @param sortList
     * @param keepsNull
     * @param resetTitle
     * @return
     * @throws Exception
     */
    List<JSONObject> getListData(List<SortListObject> sortList, boolean keepsNull, boolean resetTitle) throws Exception;


	/**
	 * Name under which the sort list for one merchant and column is kept; the shown implementation
	 * uses this same name for friend links too.
	 */
	String getListName(String columnId,String merchantId) throws Exception;

	// 友情链接
	void addFriendLink(JSONObject jLink,String columnId,String merchantId) throws Exception;

	void updateFriendLink(JSONObject jLink) throws Exception;

	void deleteFriendLink(String id,String columnId,String merchantId) throws Exception;

	JSONObject getFriendLink(String id) throws Exception;

	ISortList getFriendLinkList(String columnId, String merchantId) throws Exception;

}

/*
 * Keeps a user's favorites in the pigeon store in two forms. The older form adds objects to a
 * per-user sorted list and mirrors each add in a per-object list of users; its pages are read back
 * through the merchant, product or flex-object services according to type. The newer form saves
 * each favorite as a JSON record under a composed id, lists that id per user and queues it for
 * fulltext indexing. Its paged reads go through a search, load the records and purge favorites
 * whose record has vanished. Tags are stored per user and object, and a lowercased key points each
 * favorite id at its tag record.
 */
package net.taltevan.isone.modules.user.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.favorite.FavoriteSearchArgs;
import net.taltevan.isone.lucene.task.FavoriteIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.user.IFavoriteService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalFavoriteService implements IFavoriteService {
	/**
	 * Injected store handle; every list and content call goes through it, so it must be set before
	 * any other method runs.
	 */
	IPigeonEngine pigeon;

	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	@Override
	public void addMemberFavorite(String userId, String type, String objId) throws Exception {
		if (StringUtils.isBlank(userId) || StringUtils.isBlank(type) || StringUtils.isBlank(objId)) {
			return;
		}
		// The key is the constant "100" for every entry, and deleteMemberFavorite builds an
		// identical object to remove it.
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey("100");
		getFavoriteList(userId, type).add(sobj);

		// Also records the user in the object's reverse list; the boolean result is ignored, so a
		// failure there does not undo the add above.
		addFavoriteRecords(userId, objId, type);
		// Only merchant favorites whose id has the "m_" prefix trigger a merchant reindex.
		if (type.equals("merchant") && objId.startsWith("m_")) {
			IsoneModulesEngine.merchantService.addIndexingQue(objId);
		}
	}

	@Override
	public long getMemberFavoriteToTalCount(String userId, String type) throws Exception {
		if (StringUtils.isBlank(userId) || StringUtils.isBlank(type)) {
			return 0;
		}
		ISortList slist = getFavoriteList(userId, type);
		return slist.getSize();
	}

	@Override
	public ISortList getMemberFavoriteList(String userId, String type) throws Exception {
		if (StringUtils.isBlank(userId) || StringUtils.isBlank(type)) {
			return null;
		}
		return getFavoriteList(userId, type);
	}

	@Override
	public void deleteMemberFavorite(String userId, String type, String objId) throws Exception {
		if (StringUtils.isBlank(userId) || StringUtils.isBlank(type) || StringUtils.isBlank(objId)) {
			return;
		}

		ISortList slist = getFavoriteList(userId, type);
		SortListObject sobj = new SortListObject();
		sobj.setObjid(objId);
		sobj.setKey("100");
		slist.delete(sobj);

		removeFavoriteRecords(userId, objId, type);
	}

	private ISortList getFavoriteList(String userId, String type) throws Exception {
		// Names the older per-user list, e.g. user "u5" and type "product" give
		// "u5_product_favorite".
		String listName = userId + "_" + type + "_favorite";

		return pigeon.getListFactory().getList(listName, true);
	}

//UserId :当前用户Id
//Type= 收藏的类型
//ObjId=被收藏的商品ID/商家ID (如:p_重要/m_重要)
	@Override
	public List<JSONObject> getMemberFavoriteListByPage(String userId, String type, int page, int number)
			throws Exception {
		ISortList slist = getFavoriteList(userId, type);
		int total = (int) slist.getSize();
		// Clamps the page to the list size and turns it into a count: page 2, number 10 and total
		// 15 give start 10, end 15 and a count of 5 passed to getRange.
		int start = (page - 1) * number;
		long last = 0;
		if (start + number > total) {
			last = total;
		} else {
			last = start + number;
		}
		last = last - start;
		List<SortListObject> list = slist.getRange(start, (int) last);
		List<JSONObject> result = new Vector<JSONObject>();
		List<String> objIds = new Vector<String>();
		for (SortListObject sobj : list) {
			String objId = sobj.getObjid();
			objIds.add(objId);
		}
		// Merchant and product pages are built by their own services from the list entries; "diy"
		// favorites are read as raw JSON contents by objId, skipping blanks; any other type yields
		// an empty list.
		if (type.trim().equals("merchant")) {
			result = IsoneModulesEngine.merchantService.getListData(list, true);

		} else if (type.trim().equals("product")) {
			result = IsoneModulesEngine.productService.getListData(list, true);
		} else if (type.trim().equals("diy")) {
			List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);
			for (String s : lists) {
				if (StringUtils.isNotBlank(s)) {
					result.add(new JSONObject(s));
				}
			}
		}
		return result;
	}

	// 收藏记录 ，即记录谁收藏了这个对象
	@Override
	public boolean addFavoriteRecords(String userId, String objId, String type) {
		try {
			// Reverse list keyed by object, e.g. objId "p_1" and type "product" give
			// "p_1_product_favorite", holding one entry per user with key and objid both set to
			// the userId.
			String listName = objId + "_" + type + "_" + "favorite";
			SortListObject sobj = new SortListObject();
			sobj.setKey(userId);
			sobj.setObjid(userId);
			pigeon.getListFactory().getList(listName, true).add(sobj);
			return true;
		}
		catch (Exception e) {
			// Errors are printed and reported as false instead of being thrown to the caller.
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean removeFavoriteRecords(String userId, String objId, String type) {
		try {
			String listName = objId + "_" + type + "_" + "favorite";
			SortListObject sobj = new SortListObject();
			sobj.setKey(userId);
			sobj.setObjid(userId);
			pigeon.getListFactory().getList(listName, true).delete(sobj);
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public ISortList getFavoriteRecords(String objId, String type) throws Exception {
		String listName = objId + "_" + type + "_" + "favorite";
		return pigeon.getListFactory().getList(listName, true);
	}

	@Override
	public void addIndexingQue(String objId) throws Exception {
		FavoriteIndexingTask.addTaskQueue(objId);
	}

	@Override
	public String getFavoriteListId(String userId, String objType) throws Exception {
		// The newer per-user list; its suffix differs from getFavoriteList's "_favorite", so the
		// two forms never share a list.
		return userId + "_" + objType + "_UserFavoriteList";
	}

	@Override
	public String getFavoriteId(String userId, String objId, String objType) throws Exception {
		// One record per user and object. The id starts with objId and type, as the favorite
		// index and the objId recovery in getMemberProductFavoriteListByPage read it.
		return objId + "_" + objType + "_" + userId + "_UserFavorite";
	}

	@Override
	public void addFavorite(String userId, String objId, String type, JSONObject jFavorite) throws Exception {
		if (StringUtils.isBlank(userId) || StringUtils.isBlank(objId) || StringUtils.isBlank(type)) {
			return;
		}
		// Reuses an id already in the record, so saving the same JSON again updates it in place;
		// otherwise it derives the per-user-and-object id.
		String id = jFavorite.optString("id");
		if (StringUtils.isBlank(id)) {
			id = getFavoriteId(userId, objId, type);
		}
		jFavorite.put("id", id);
		long currentTime = System.currentTimeMillis();
		// createTime is set only on first save (when missing or 0), while the modified fields are
		// refreshed every time; jFavorite itself is changed by these puts.
		long createTime = jFavorite.optLong("createTime");
		if (createTime == 0) {
			jFavorite.put("createTime", currentTime);
		}
		jFavorite.put("lastModifiedTime", currentTime);
		jFavorite.put("lastModifiedUserId", userId);
		jFavorite.put("objId", objId);
		jFavorite.put("userId", userId);
		jFavorite.put("type", type);
		pigeon.getFlexObjectFactory().saveContent(id, jFavorite.toString());

		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey("100");
		getMemberFavoritesList(userId, type).add(sobj);
		addIndexingQue(id);
	}

	@Override
	public void deleteMemberProductFavorite(String userId, String objId, String type) throws Exception {
		if (StringUtils.isBlank(userId) || StringUtils.isBlank(type) || StringUtils.isBlank(objId)) {
			return;
		}

		// Rebuilds the default id, so a favorite saved under a caller-supplied id in addFavorite
		// is not matched here.
		String id = getFavoriteId(userId, objId, type);
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey("100");
		getMemberFavoritesList(userId, type).delete(sobj);
		deleteProductFavorite(userId, objId, type);
		// Queues the id even when no record existed, after the list entry and record have been
		// cleared.
		addIndexingQue(id);
	}

	public boolean deleteProductFavorite(String userId, String objId, String type) {
		try {
			String id = getFavoriteId(userId, objId, type);
			// Returns false when no record exists, true after clearing it by saving null content,
			// and false on any exception.
			String s = pigeon.getFlexObjectFactory().getContent(id);
			if (StringUtils.isBlank(s)) {
				return false;
			}
			pigeon.getFlexObjectFactory().saveContent(id, null);
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	@Override
	public JSONObject getMemberProductFavorite(String favoriteId) throws Exception {
		String s = pigeon.getFlexObjectFactory().getContent(favoriteId);
		if (StringUtils.isNotBlank(s)) {
			return new JSONObject(s);
		}
		return null;
	}

	@Override
	public long getFavoriteToTalCount(String userId, String type) throws Exception {
		if (StringUtils.isBlank(userId) || StringUtils.isBlank(type)) {
			return 0;
		}
		ISortList slist = getMemberFavoritesList(userId, type);
		return slist.getSize();
	}

	@Override
	public ISortList getMemberFavoritesList(String userId, String type) throws Exception {
		if (StringUtils.isBlank(userId) || StringUtils.isBlank(type)) {
			return null;
		}
		// Same list name as getFavoriteTagList, so both methods read one list.
		String id = getFavoriteListId(userId, type);
		return pigeon.getListFactory().getList(id, true);
	}

	@Override
	public List<JSONObject> getMemberProductFavoriteListByPage(String userId, String columnId, String tag, String type,
			int page, int number) throws Exception {
		FavoriteSearchArgs favoriteSearchArgs = new FavoriteSearchArgs();
		SearchResults result = null;
		List<String> ids = new Vector<String>();
		List<JSONObject> listData = new Vector<JSONObject>();
		try {
			if (StringUtils.isBlank(userId)) {
				return null;
			}
			if (StringUtils.isNotBlank(columnId)) {
				favoriteSearchArgs.setColumnId(columnId);
			}
			if (StringUtils.isNotBlank(tag)) {
				favoriteSearchArgs.setTag(tag);
			}
			if (StringUtils.isNotBlank(type)) {
				favoriteSearchArgs.setObjType(type);
			}
			// Resolved through the engine's favoriteService rather than this instance; the list id
			// is passed as a search argument together with the optional column, tag and type.
			String favoriteListId = IsoneModulesEngine.favoriteService.getFavoriteListId(userId, type);
			if (StringUtils.isNotBlank(favoriteListId)) {
				favoriteSearchArgs.setFavoriteListId(favoriteListId);
			}
			// Offset of the first hit: page 3 with 20 per page starts at 40 and fetches at most 20
			// ids.
			int start = (page - 1) * number;
			favoriteSearchArgs.setFromPath(start);
			favoriteSearchArgs.setFetchCount(number);

			try {
				result = IsoneFulltextSearchEngine.searchServices.search(favoriteSearchArgs);
			}
			catch (Exception e) {
				throw e;
			}

			if (result != null) {
				ids = result.getLists();
			}
			if (null != ids && ids.size() > 0) {
				// keepNull true leaves a null slot for each missing record instead of dropping it,
				// so listData.get(i) lines up with ids.get(i).
				listData = IsoneModulesEngine.favoriteService.getListDataByIds(ids, true);
				for (int i = 0; i < ids.size(); i++) {
					JSONObject jRecord = listData.get(i);
					// An indexed id whose record is gone is stale; the favorite is deleted, which
					// also requeues its id for indexing.
					if (jRecord == null) {
						String favoriteId = ids.get(i);
						// Recovers objId by cutting the favorite id at the first "_" + type. For
						// example, "p_1_product_u_5_UserFavorite" with type "product" gives "p_1".
						String objId = favoriteId.substring(0, favoriteId.indexOf("_" + type));
						System.out.println("..................................88888...objId=" + objId);
						IsoneModulesEngine.favoriteService.deleteMemberProductFavorite(userId, objId, type);
					}
				}
				List<JSONObject> resultList = new Vector<JSONObject>();
				// Nulls are filtered out after the purge, so a page may hold fewer than number
				// records.
				for (JSONObject jRecord : listData) {
					if (jRecord != null) {
						resultList.add(jRecord);
					}
				}
				return resultList;
			}

		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		// Reached only when the search returned no ids; the list is then empty.
		return listData;
	}

	@Override
	public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		// Empty input returns at once without a store call.
		if (ids.size() == 0) {
			return result;
		}
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for (String s : lists) {
			if (StringUtils.isBlank(s)) {
				if (keepNull) {
					result.add(null);
				}
			} else {
				JSONObject jObj = new JSONObject(s);
				result.add(jObj);
			}
		}
		return result;
	}

	@Override
	public List<JSONObject> getFavoriteTagListByPage(String userId, String type, int page, int number)
			throws Exception {
		// Reads the same per-user list as getMemberFavoritesList and pages it as
		// getMemberFavoriteListByPage does.
		ISortList slist = getMemberFavoritesList(userId, type);
		int total = (int) slist.getSize();
		int start = (page - 1) * number;
		long last = 0;
		if (start + number > total) {
			last = total;
		} else {
			last = start + number;
		}
		last = last - start;
		List<SortListObject> list = slist.getRange(start, (int) last);
		List<JSONObject> result = new Vector<JSONObject>();
		List<String> tagIds = new Vector<String>();
		for (SortListObject sobj : list) {
			String id = sobj.getObjid();
			// Each favorite id maps through its tag key to a pointer holding the tag record id;
			// favorites without a pointer are skipped, then the tag records are loaded in one call
			// and blank ones dropped.
			JSONObject jTag = getTagBuyKey(id);
			if (jTag != null) {
				tagIds.add(jTag.optString("id"));
			}
		}
		List<String> lists = new Vector<String>();
		if (tagIds.size() > 0) {
			lists = pigeon.getFlexObjectFactory().getContents(tagIds);
		}
		for (String s : lists) {
			if (StringUtils.isNotBlank(s)) {
				result.add(new JSONObject(s));
			}
		}
		return result;
	}

	public String getTagIdKey(String favoriteId) throws Exception {
		// Lowercasing makes the key case-insensitive: "P_1_product_U5_UserFavorite" becomes
		// "favoriteTagKey_p_1_product_u5_userfavorite".
		favoriteId = favoriteId.toLowerCase();
		return "favoriteTagKey_" + favoriteId;
	}

	// 收藏搜索 筛选标签
	@Override
	public JSONObject getTagBuyKey(String favoriteId) throws Exception {
		if (StringUtils.isBlank(favoriteId)) {
			return null;
		}
		String s = pigeon.getFlexObjectFactory().getContent(getTagIdKey(favoriteId));
		if (StringUtils.isBlank(s)) {
			return null;
		}
		JSONObject obj = new JSONObject(s);
		// A stored pointer without a non-blank id counts as absent.
		if (StringUtils.isBlank(obj.optString("id"))) {
			return null;
		}
		return obj;
	}

	@Override
	public String getTagBuyId(String id) throws Exception {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isNotBlank(s)) {
			JSONObject tagObj = new JSONObject(s);
			// optString gives an empty string, not null, when the record has no tag field.
			String tag = tagObj.optString("tag");
			return tag;
		}
		return null;
	}

	@Override
	public ISortList getFavoriteTagList(String userId, String type) throws Exception {
		if (StringUtils.isBlank(userId) || StringUtils.isBlank(type)) {
			return null;
		}
		String id = getFavoriteListId(userId, type);
		return pigeon.getListFactory().getList(id, true);
	}

	@Override
	public long getFavoriteTagToTalCount(String userId, String type) throws Exception {
		if (StringUtils.isBlank(userId) || StringUtils.isBlank(type)) {
			return 0;
		}
		ISortList slist = getFavoriteTagList(userId, type);
		return slist.getSize();
	}

	// 用户对每个收藏对象的标签
	public String getFavoriteTagId(String userId, String objId, String objType) throws Exception {
		// The order differs from getFavoriteId because userId comes first, e.g.
		// "u5_p_1_product_UserFavoriteTag".
		return userId + "_" + objId + "_" + objType + "_UserFavoriteTag";
	}

	// 此 objId 为被收藏的
	@Override
	public void saveFavoriteTag(String userId, String objId, String objType, String tag) throws Exception {
		if (StringUtils.isBlank(userId) || StringUtils.isBlank(objId) || StringUtils.isBlank(objType)) {
			return;
		}
		String id = getFavoriteTagId(userId, objId, objType);
		JSONObject jTag = getFavoriteTag(userId, objId, objType);
		// With no tag record and a blank tag there is nothing to store, so the method returns
		// before writing the pointer or queueing indexing.
		if (jTag == null) {
			if (StringUtils.isBlank(tag)) {
				return;
			}
			jTag = new JSONObject();
			jTag.put("tag", tag);
			pigeon.getFlexObjectFactory().saveContent(id, jTag.toString());
		} else {
			if (StringUtils.isBlank(tag)) {
				// A blank tag on an existing record clears it by saving null content.
				pigeon.getFlexObjectFactory().saveContent(id, null);
			}
			else {
				jTag.put("tag", tag);
				pigeon.getFlexObjectFactory().saveContent(id, jTag.toString());
			}
		}

		String favoriteId = getFavoriteId(userId, objId, objType);
		String key = getTagIdKey(favoriteId);

		// The pointer is rewritten on every save that gets this far, including after a clear;
		// getFavoriteTagListByPage then finds the pointer but drops the blank tag content.
		JSONObject jFavoriteTag = new JSONObject();
		jFavoriteTag.put("id", id);
		pigeon.getFlexObjectFactory().saveContent(key, jFavoriteTag.toString());
		// Queues the favorite id, not the tag id, for reindexing.
		addIndexingQue(favoriteId);

	}

	@Override
	public JSONObject getFavoriteTag(String userId, String objId, String objType) throws Exception {
		if (StringUtils.isBlank(userId) || StringUtils.isBlank(objId) || StringUtils.isBlank(objType)) {
			return null;
		}
		String id = getFavoriteTagId(userId, objId, objType);
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isNotBlank(s)) {
			return new JSONObject(s);
		}
		return null;
	}
}

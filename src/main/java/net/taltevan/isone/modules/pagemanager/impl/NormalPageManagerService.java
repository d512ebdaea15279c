/*
 * Stores page-manager entries and friend links as JSON text in the pigeon engine's flex object
 * store, keyed by id, and keeps their order in a sort list named per merchant and column. Each
 * list entry's key is built by getPosKeyRevertTime from the stored pos and createTime. A delete
 * therefore has to rebuild that exact key from the stored values. Adding, repositioning and
 * deleting keep the list and the stored JSON in step, while updatePageManager and updateFriendLink
 * change only the stored JSON.
 */
package net.taltevan.isone.modules.pagemanager.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.pagemanager.IPageManagerService;
import net.taltevan.isone.modules.pagemanager.PageManagerUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalPageManagerService implements IPageManagerService {

	/**
	 * Supplies the object store, the sort lists and the id generator; it has to be set through
	 * setPigeon before any storage method runs, since those methods dereference it.
	 */
	IPigeonEngine pigeon;

	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	@Override
	public void addPageManager(JSONObject jPageManager, String userId, String columnId, String merchantId) throws Exception {
		// A blank id gets a fresh one from getNewId, which is written into the caller's object;
		// this method mutates that object throughout.
		String id = jPageManager.optString("id");
		if(StringUtils.isBlank(id)){
			id = getNewId();
			jPageManager.put("id", id);
		}else{
			// An entry that already has an id is still added. A note is appended to the log stored
			// under a fixed key, and the entry's old sort-list entry is removed.
			String loginId = "pageManager_20130408_logs";
			String log = this.pigeon.getFlexObjectFactory().getContent(loginId);
			log = log + "id=" + id +"is not null;";
			this.pigeon.getFlexObjectFactory().saveContent(loginId,log);
			// The old list entry can only be found by rebuilding its key from the stored pos
			// (default 100) and createTime; when no createTime is stored, no removal is attempted.
			JSONObject jOld = CommonTools.getObject(id, this.pigeon.getFlexObjectFactory());
			if(jOld != null && !jOld.isNull("createTime")){
				SortListObject oldSObj = new SortListObject();
				oldSObj.setObjid(id);
				oldSObj.setKey(getPosKeyRevertTime(jOld.optInt("pos",100),jOld.optLong("createTime")));
				this.getList(columnId,merchantId).delete(oldSObj);
			}
		}
		// pos is kept as a string and a missing one becomes "100"; a non-numeric pos makes
		// Integer.parseInt throw before anything is written to the list or the store.
		String pos = jPageManager.optString("pos");
		if(StringUtils.isBlank(pos)){
			pos = "100";
			jPageManager.put("pos",pos);
		}
		// createTime is reset even for a re-added id, so the new list entry sorts by the time of
		// this call, not by the earlier creation.
		long currentTime = System.currentTimeMillis();
		jPageManager.put("createUserId", userId);
		jPageManager.put("createTime", String.valueOf(currentTime));
		jPageManager.put("lastModifyUserId", userId);
		jPageManager.put("lastModifyTime", String.valueOf(currentTime));
		String key = getPosKeyRevertTime(Integer.parseInt(pos),currentTime);
		SortListObject sObj = new SortListObject();
		sObj.setObjid(id);
		sObj.setKey(key);
		this.getList(columnId,merchantId).add(sObj);
		this.pigeon.getFlexObjectFactory().saveContent(id,jPageManager.toString());
	}
	
	@Override
	public boolean updatePageManager(String id, JSONObject jPageManager,
			String userId,String columnId, String merchantId) throws Exception {
		// Rejects a blank id, or a body whose own id differs from the argument; a body without an
		// id takes the argument's id. The body replaces the stored object and the sort list is
		// left alone, so a pos changed here does not move the list key (updatePos moves both), and
		// a body without createTime makes later updatePos calls return false.
		if(StringUtils.isBlank(id)){
			return false;
		}
		String checkId = jPageManager.optString("id");
		if(StringUtils.isBlank(checkId)){
			jPageManager.put("id", id);
		}else if(!checkId.equals(id)){
			return false;
		}
		long currentTime = System.currentTimeMillis();
		jPageManager.put("lastModifyUserId", userId);
		jPageManager.put("lastModifyTime", String.valueOf(currentTime));
		this.pigeon.getFlexObjectFactory().saveContent(id,jPageManager.toString());
		return true;
	}

	@Override
	public boolean updatePos(String id, int pos, String userId,
			String columnId, String merchantId) throws Exception {
		// Needs a stored object with createTime. The old key is rebuilt from the stored pos
		// (default 100) and deleted, then a key with the new pos and the same createTime is added.
		// Entries that share a pos therefore keep their relative order.
		if(StringUtils.isBlank(id)){
			return false;
		}
		JSONObject jOld = CommonTools.getObject(id, this.pigeon.getFlexObjectFactory());
		if(jOld == null){
			return false;
		}
		if(jOld.isNull("createTime")){
			return false;
		}
		int oldPos = jOld.optInt("pos",100);
		long createTime = jOld.optLong("createTime");
		String oldKey = getPosKeyRevertTime(oldPos,createTime);
		String key = getPosKeyRevertTime(pos,createTime);
		SortListObject oldSObj = new SortListObject();
		oldSObj.setObjid(id);
		oldSObj.setKey(oldKey);
		SortListObject newSObj = new SortListObject();
		newSObj.setObjid(id);
		newSObj.setKey(key);
		ISortList sList = this.getList(columnId, merchantId);
		sList.delete(oldSObj);
		sList.add(newSObj);
		jOld.put("pos",String.valueOf(pos));
		this.pigeon.getFlexObjectFactory().saveContent(id, jOld.toString());
		return true;
	}

	@Override
	public boolean deletePageManager(String id,String userId,String columnId,
			String merchantId) throws Exception {
		// Soft delete: the JSON stays stored, flagged isDeleted and given a deleteLog with user
		// and time, and only the sort-list entry is removed, so getPageManager still returns it. A
		// missing object returns false without touching the list.
		JSONObject jObj = net.taltevan.pigeon.util.CommonTools.getObject(id, this.pigeon.getFlexObjectFactory());
		if(jObj == null){
			return false;
		}
		jObj.put("isDeleted", true);
		JSONObject jDeleteLog = new JSONObject();
		jDeleteLog.put("deleteUserId", userId);
		jDeleteLog.put("deleteTime", String.valueOf(System.currentTimeMillis()));
		jObj.put("deleteLog", jDeleteLog);
		int pos = jObj.optInt("pos");
		long createTime = jObj.optLong("createTime");
		String key = getPosKeyRevertTime(pos,createTime);
		SortListObject sObj = new SortListObject();
		sObj.setObjid(id);
		sObj.setKey(key);
		ISortList sList = this.getList(columnId, merchantId);
		sList.delete(sObj);
		this.pigeon.getFlexObjectFactory().saveContent(id, jObj.toString());
		return true;
	}

	@Override
	public JSONObject getPageManager(String id) throws Exception {
		JSONObject jObj = net.taltevan.pigeon.util.CommonTools.getObject(id, this.pigeon.getFlexObjectFactory());
		return jObj;
	}
	
	@Override
	public String getListName(String columnId, String merchantId) throws Exception{
		// For example, merchant m1 and column c2 give m1_c2_PageManager.
		String listName = merchantId + "_" + columnId + "_PageManager";
		return listName;
	}

	@Override
	public ISortList getList(String columnId, String merchantId) throws Exception {
		String listName = getListName(columnId, merchantId);
		ISortList sortList = this.pigeon.getListFactory().getList(listName,true);
		return sortList;
	}
	
	public String getNewId() throws Exception{
		// Prefixes "pm_" to the next id from the generator's pageManager sequence; friend links
		// draw their ids here as well.
		String id = "pm_" + this.pigeon.getIdGenerator().getId("pageManager");
		return id;
	}

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepsNull) throws Exception {
        // An empty sort list returns a new empty Vector without calling the store; otherwise ids
        // are taken from the sort objects by Util.getIds.
        if (0 == sortList.size()) {
            return new Vector<JSONObject>();
        }
        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(objIds, keepsNull);
    }

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepsNull, boolean resetTitle) throws Exception {
        if (0 == sortList.size()) {
            return new Vector<JSONObject>();
        }
        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(objIds, keepsNull,resetTitle);
    }

	public List<JSONObject> getListDataByIds(List<String> ids, boolean keepsNull) throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if(ids.size() == 0){
			return result;
		}
		// All contents are fetched in one getContents call. With keepsNull, each blank content
		// adds a null, keeping result positions aligned with ids if the store returns one string
		// per id in order; without it, blanks are dropped and later positions shift.
		List<String> lists = this.pigeon.getFlexObjectFactory().getContents(ids);
		for(String s:lists){
			if(StringUtils.isBlank(s)){
				if(keepsNull){
					result.add(null);
				}
				continue;
			}
			JSONObject jPageManager = new JSONObject(s);
			result.add(jPageManager);
		}
		return result;
	}

	public List<JSONObject> getListDataByIds(List<String> ids, boolean keepsNull, boolean resetTitle) throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if(ids.size() == 0){
			return result;
		}
		List<String> lists = this.pigeon.getFlexObjectFactory().getContents(ids);
		for(String s:lists){
			if(StringUtils.isBlank(s)){
				if(keepsNull){
					result.add(null);
				}
				continue;
			}
			JSONObject jPageManager = new JSONObject(s);
            // setPageManagerTitle with an empty titleType and keepNone false makes both derived
            // fields come from title1: getHtmlTitle maps a blank type to title1, and getTitle
            // falls back unless the object holds a key that is the empty string.
            if (resetTitle) {
                PageManagerUtil.setPageManagerTitle(jPageManager, "", false);
            }
			result.add(jPageManager);
		}
		return result;
	}
	
	private String getPosKeyRevertTime(int pos, long dateTime) throws Exception{
		// Builds the sort key from pos as a comparable string of width 5, an underscore, then the
		// time cut to whole seconds and passed through getRevertComparableString with width 11.
		// For example, pos 100 with dateTime 90500 uses seconds value 90, so two entries with the
		// same pos created in the same second get the same key. pos leads, so it decides order
		// first and time only breaks ties.
		dateTime = dateTime / 1000;
		String key = CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(dateTime, 11);
		return key;
	}

	@Override
	public void addFriendLink(JSONObject jLink, String columnId,
			String merchantId) throws Exception {
		// Friend links always use pos 100, so their order comes from createTime alone. An existing
		// createTime is reused so the same key can be rebuilt on delete; otherwise the current
		// time is stored as a string. The content is saved before the list entry is added.
		String id = jLink.optString("id");
		if(StringUtils.isBlank(id)){
			id = getNewId();
		}
		jLink.put("id",id);
		long createTime = System.currentTimeMillis();
		if(!jLink.isNull("createTime")){
			createTime = jLink.optLong("createTime");
		}else{
			jLink.put("createTime", String.valueOf(createTime));
		}
		this.pigeon.getFlexObjectFactory().saveContent(id, jLink.toString());
		String key  = getPosKeyRevertTime(100, createTime);
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(key);
		this.getFriendLinkList(columnId, merchantId).add(sobj);
	}

	@Override
	public void updateFriendLink(JSONObject jLink) throws Exception {
		String id = jLink.optString("id");
		// Saves only when the body carries an id; otherwise the call does nothing, and the sort
		// list is never changed.
		if(StringUtils.isNotBlank(id)){
			this.pigeon.getFlexObjectFactory().saveContent(id,jLink.toString());
		}
	}

	@Override
	public void deleteFriendLink(String id, String columnId,
			String merchantId) throws Exception {
		// Only the sort-list entry is removed and the stored content stays, so getFriendLink still
		// returns it. The key uses pos 100 and the stored createTime, matching addFriendLink.
		JSONObject jLink = this.getFriendLink(id);
		if(jLink == null){
			return;
		}
		long createTime = jLink.optLong("createTime");
		String key = getPosKeyRevertTime(100, createTime);
		ISortList isList = this.getFriendLinkList(columnId, merchantId);
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(key);
		isList.delete(sobj);
	}

	@Override
	public JSONObject getFriendLink(String id) throws Exception {
		String s = this.pigeon.getFlexObjectFactory().getContent(id);
		// Blank content yields null rather than a JSON parsing error.
		if(StringUtils.isBlank(s)){
			return null;
		}
		return new JSONObject(s);
	}

	@Override
	public ISortList getFriendLinkList(String columnId, String merchantId)
			throws Exception {
		// Uses the same list name as getList, so friend links and page managers of one merchant
		// and column share a single sort list.
		String listName = getListName(columnId, merchantId);
		ISortList sortList = this.pigeon.getListFactory().getList(listName,true);
		return sortList;
	}

}

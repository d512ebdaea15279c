/*
 * Stores app records as JSON text in the pigeon flex object store and indexes them in a sorted
 * list per type. Each list entry is keyed by a reversed comparable form of the creation time in
 * seconds. Subclasses supply getType, which goes into both the record id and the list name, so
 * each subclass keeps its own set. addApp writes the list entry and the record. deleteApp rebuilds
 * the same key from the stored createTime to remove that entry. The list-data methods bulk-load
 * records for ids taken from the list.
 */
package net.taltevan.isone.openapi.app.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.SecureRandomUtils;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.openapi.app.IIs1AppService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public abstract class AbstractIs1AppService implements IIs1AppService {

	/**
	 * Must be set through setPigeon before use; all record storage and list access goes through
	 * it.
	 */
	IPigeonEngine pigeon;

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	/**
	 * For example, app id A1 in a subclass whose type is login gives the record id
	 * A1_is1App_login.
	 */
	public String getId(String is1AppId) throws Exception {
		return is1AppId + "_is1App_" + getType();
	}

	/**
	 * Divides milliseconds by 1000 first, so addApp and deleteApp must pass the same millisecond
	 * value to produce the same key.
	 */
	private String getKeyRevertTime(long dateTime) throws Exception {
		return CommonTools.getRevertComparableString(dateTime / 1000, 11);
	}

	abstract String getType();

	@Override
	public String addApp(String appId, JSONObject jApp, String userId) throws Exception {
		// A null id means a brand-new app. The id becomes today's date as yyyyMMdd followed by
		// getRanString(8), and getRanString(24) is stored as appKey. When the caller supplies an
		// id, jApp keeps whatever appKey it already has.
		if (appId == null) {
			String appId_random = SecureRandomUtils.getRanString(8);
			String appId_date = DateUtil.getLongDate(String
					.valueOf((new Date()).getTime()), "", "yyyyMMdd");
			appId = appId_date + appId_random;
			
			String appKey = SecureRandomUtils.getRanString(24);
			jApp.put("appKey", appKey);
			jApp.put("appId", appId);
		}
		String id = getId(appId);
		jApp.put("id", id);
		
		// The same millisecond value is stored as createTime and used for the list key; deleteApp
		// reads createTime back to rebuild that key.
		long createTime = System.currentTimeMillis();
		jApp.put("createUserId", userId);
		jApp.put("createTime", String.valueOf(createTime));
		
		SortListObject sObj = new SortListObject();
		sObj.setObjid(id);
		sObj.setKey(getKeyRevertTime(createTime));
		this.getList().add(sObj);
		
		// Returns the app id, not the record id; getApp and deleteApp expect the app id.
		pigeon.getFlexObjectFactory().saveContent(id, jApp.toString());
		
		return appId;
	}

	@Override
	public void updateApp(String appId, JSONObject jApp, String userId) throws Exception {
		// Blank ids return without saving. saveContent stores jApp as the whole record, so callers
		// must pass the full record, including the id and createTime that deleteApp relies on.
		if (StringUtils.isBlank(appId)) {
			return;
		}
		String id = getId(appId);
		jApp.put("lastModifiedUserId", userId);
		jApp.put("lastModifiedTime", String.valueOf(System.currentTimeMillis()));
		pigeon.getFlexObjectFactory().saveContent(id, jApp.toString());
	}

	@Override
	public JSONObject getApp(String appId) throws Exception {
		if (StringUtils.isBlank(appId)) {
			return null;
		}
		String id = getId(appId);
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isNotBlank(s)) {
			return new JSONObject(s);
		}
		return null;
	}

	@Override
	public boolean deleteApp(String appId) throws Exception {
		JSONObject jApp = this.getApp(appId);
		if (jApp == null) {
			return false;
		}
		// Uses the id stored in the record rather than recomputing it, and reports false when the
		// record has none.
		String id = jApp.optString("id");
		if (StringUtils.isBlank(id)) {
			return false;
		}
		long createTime = jApp.optLong("createTime");
		
		SortListObject sObj = new SortListObject();
		sObj.setObjid(id);
		// This must reproduce exactly the key addApp used; any other createTime would leave the
		// list entry in place.
		sObj.setKey(getKeyRevertTime(createTime));
		this.getList().delete(sObj);
		
		// Clears the record by saving null content under its id.
		pigeon.getFlexObjectFactory().saveContent(id, null);
		return true;
	}

	@Override
	public ISortList getList() throws Exception {
		// For example, the login subclass uses the list named Is1Apps_login.
		String listName = "Is1Apps_" + getType();
		ISortList sortList = pigeon.getListFactory()
				.getList(listName, true);
		return sortList;
	}

	@Override
	public List<JSONObject> getListData(List<SortListObject> sortList,
			boolean keepNull) throws Exception {
		// An empty input returns a new empty list without touching the store.
		if (sortList.size() == 0) {
			return new ArrayList<JSONObject>();
		}
		List<String> objIds = Util.getIds(sortList);
		return getListDataByIds(objIds, keepNull);
	}

	@Override
	public List<JSONObject> getListDataByIds(List<String> ids,
			boolean keepNull) throws Exception {
		List<JSONObject> result = new ArrayList<JSONObject>();
		if (ids.size() == 0) {
			return result;
		}
		// With keepNull set, each blank content becomes a null slot, so the result has one entry
		// per returned content. Without it, blanks are dropped and later records shift forward.
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for (String s : lists) {
			if (StringUtils.isBlank(s)) {
				if (keepNull) {
					result.add(null);
				}
				continue;
			}
			result.add(new JSONObject(s));
		}
		return result;
	}

}

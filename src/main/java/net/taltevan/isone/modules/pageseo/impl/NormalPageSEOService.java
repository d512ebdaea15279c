/*
 * Stores SEO data per page URL as JSON in the pigeon flex object store, under the URL plus
 * _PageSEO, and indexes the records in the sort list PageSEOs keyed by creation time. Adding saves
 * the record and appends a list entry; updating only overwrites the content; deleting rebuilds the
 * list entry from the stored id and createTime to remove it. Bulk reads fetch contents for ids
 * taken from list entries.
 */
package net.taltevan.isone.modules.pageseo.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.pageseo.IPageSEOService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalPageSEOService implements IPageSEOService {
	/**
	 * Must be set before use, since every read and write goes through it.
	 */
	IPigeonEngine pigeon;

	public IPigeonEngine getPigeon() {
		return pigeon;
	}
	
	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}
	
	public String getId(final String domainKey) throws Exception {
		// For example /index becomes /index_PageSEO.
		String id = domainKey + "_PageSEO";
		return id;
	}

	/**
	 * Blank urls are ignored, and the passed JSON is changed in place before saving.
	 */
	public void addPageSEO(final String url, JSONObject jPageSEO, String userId) throws Exception {
		
		if (StringUtils.isBlank(url)) {
			return;
		}
		
		final String id = getId(url);
		jPageSEO.put("id", id);
		
		long createTime = System.currentTimeMillis();
		jPageSEO.put("createUserId", userId);
		jPageSEO.put("createTime", String.valueOf(createTime));
		
		final SortListObject sObj = new SortListObject();
		sObj.setObjid(id);
		sObj.setKey(getKeyRevertTime(createTime));
		
		getList().add(sObj);
		pigeon.getFlexObjectFactory().saveContent(id, jPageSEO.toString());
		
		return;
	}
	
	private String getKeyRevertTime(final long dateTime) throws Exception{
		// Uses whole seconds, so 5000 ms and 5999 ms give the same key.
		String key = CommonTools.getRevertComparableString(dateTime/1000, 11);
		return key;
	}

	/**
	 * The given JSON replaces the stored content whole, so id and createTime, which deletePageSEO
	 * needs, survive only if the caller includes them.
	 */
	public void updatePageSEO(final String url, JSONObject jPageSEO, String userId) throws Exception {
		if (StringUtils.isBlank(url)) {
			return;
		}
		
		final String id = getId(url);
		jPageSEO.put("lastModifierUserId", userId);
		jPageSEO.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
		pigeon.getFlexObjectFactory().saveContent(id, jPageSEO.toString());
		return;
	}

	public JSONObject getPageSEO(final String url) throws Exception {
		if (StringUtils.isBlank(url)) {
			return null;
		}
		
		final String id = getId(url);

		try {
			
			// Read and parse errors are printed and give null, the same as a missing record.
			String s = pigeon.getFlexObjectFactory().getContent(id);
			if (StringUtils.isNotBlank(s)) {
				return new JSONObject(s);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean deletePageSEO(String url) throws Exception {
		
		JSONObject jPageSEO = getPageSEO(url);
		if (jPageSEO == null) {
			return false;
		}
		
		String id = jPageSEO.optString("id");
		if (StringUtils.isBlank(id)) {
			return false;
		}
		
		// This must reproduce the key addPageSEO built from the creation time, or the list entry
		// is not matched.
		long createTime = jPageSEO.optLong("createTime");
		SortListObject sObj = new SortListObject();
		sObj.setObjid(id);
		sObj.setKey(getKeyRevertTime(createTime));
		
		getList().delete(sObj);
		pigeon.getFlexObjectFactory().saveContent(id, null);
		
		return true;
	}
	
	public ISortList getList() throws Exception {
		String listName = "PageSEOs";
		ISortList sortList = pigeon.getListFactory().getList(listName, true);
		return sortList;
	}
	
	public List<JSONObject> getListData(List<SortListObject> sortList) throws Exception {
		if(sortList.size() == 0){
			return new Vector<JSONObject>();
		}
		List<String> objIds = Util.getIds(sortList);
		return getListDataByIds(sortList, objIds);
	}
	
	public List<JSONObject> getListDataByIds(final List<SortListObject> sortList, final List<String> ids) throws Exception {
		final List<JSONObject> result = new Vector<JSONObject>();
		if(ids.size() == 0){
			return result;
		}
		// Contents are matched to sortList by position, so both lists must share one order; a
		// blank content deletes the list entry at that index.
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for(int i=0;i<lists.size();i++){
			String s = lists.get(i);
			if(StringUtils.isBlank(s)){
				getList().delete(sortList.get(i));
			}else{
				JSONObject jObj = new JSONObject(s);
				result.add(jObj);
			}
		}
		return result;
	}
	
	public List<JSONObject> getListDataByIds(final List<String> ids) throws Exception {
		final List<JSONObject> result = new Vector<JSONObject>();
		if(ids.size() == 0){
			return result;
		}
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for(int i=0;i<lists.size();i++){
			String s = lists.get(i);
			// Blank contents keep a null placeholder here, so positions stay aligned with ids.
			if(StringUtils.isBlank(s)){
				result.add(null);
			}else{
				JSONObject jObj = new JSONObject(s);
				result.add(jObj);
			}
		}
		return result;
	}
}

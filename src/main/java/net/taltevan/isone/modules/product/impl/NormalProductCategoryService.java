/*
 * Binds product column paths to column ids, storing each binding as JSON in the flex store under a
 * key made from an MD5 of the path. Those keys are tracked in sorted lists so they can be cleared
 * in bulk: one shared list for the plain calls and one list per merchant for the custom calls.
 * Binding writes the record, then adds its key to a list; removing clears the record, then drops
 * the key; clearing walks a list and clears each record with its entry. The path key carries no
 * merchant, so a plain and a custom binding of one path share a single record and differ only in
 * which list holds the key.
 */
package net.taltevan.isone.modules.product.impl;

import java.util.List;

import net.taltevan.isone.modules.product.IProductCategoryService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalProductCategoryService implements IProductCategoryService {
	IPigeonEngine pigeon;
	public IPigeonEngine getPigeon() {
		return pigeon;
	}
	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}


	@Override
	public void bindPath2Id(String columnPath, String columnId)throws Exception {
		// The record also stores its own key under "id", next to the path and the column id.
		String id= this.getPathKey(columnPath);
		JSONObject jPath= new JSONObject();
		jPath.put("id", id);
		jPath.put("columnPath", columnPath);
		jPath.put("columnId", columnId);
		// The record is written before the key goes into the shared list, so every listed key
		// already has content for clearList to wipe.
		pigeon.getFlexObjectFactory().saveContent(id, jPath.toString());
		//columnPath to ColumnId List
		add2List(id);
	}
	@Override
	public void bindPath2IdForCustom(String columnPath, String columnId, String merchantId)throws Exception {
		String id= this.getPathKey(columnPath);
		JSONObject jPath= new JSONObject();
		jPath.put("id", id);
		jPath.put("columnPath", columnPath);
		jPath.put("columnId", columnId);
		pigeon.getFlexObjectFactory().saveContent(id, jPath.toString());
		//columnPath to ColumnId List
		add2CustomList(merchantId,id);
	}
	@Override
	public void removePath2Id(String columnPath)throws Exception {
		String id= this.getPathKey(columnPath);
		// The record is cleared first, then its key is removed from the shared list.
		pigeon.getFlexObjectFactory().saveContent(id, null);
		//delete columnPath from ColumnId List
		deleteFromList(id);
	}
	@Override
	public void removePath2IdForCustom(String columnPath, String merchantId)throws Exception {
		String id= this.getPathKey(columnPath);
		pigeon.getFlexObjectFactory().saveContent(id, null);
		//delete columnPath from ColumnId List
		deleteFromCustomList(merchantId,id);
	}
	@Override
	public JSONObject getPath2Id(String columnPath)throws Exception {
		String id= this.getPathKey(columnPath);
		String s= pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isBlank(s)){
			return null;
		}
		return new JSONObject(s);
	}
	@Override
	public String getIdByPath(String columnPath) throws Exception {
		// A blank path returns null before any hashing or store access.
		if (StringUtils.isBlank(columnPath)){
			return null;
		}
		JSONObject jPath= getPath2Id(columnPath);
		if(jPath!=null){
			// Returns an empty string when the record has no "columnId" field.
			return jPath.optString("columnId");
		}
		return null;
	}
	@Override
	public String getPathKey(String path)throws Exception {
		// The same path always gives the same key: "ProductColumnPath_" followed by the
		// 32-character MD5 hex of the path.
		String md5Path= DigestUtils.md5Hex(path);
		return "ProductColumnPath_"+md5Path;
	}
	public void add2List(String id)throws Exception {
		// The entry uses the record key as both its object id and its sort key.
		SortListObject sobj= new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(id);
		ISortList list= getList();
		list.add(sobj);
	}
	public void deleteFromList(String id)throws Exception {
		ISortList iList= getList();
		// Reads the entries through getRange(0, -1), removes the first one whose object id equals
		// the key, and stops.
		List<SortListObject> list = iList.getRange(0, -1);
		for(SortListObject sobj: list)
		{
			String objId= sobj.getObjid();
			if(objId.equals(id))
			{
				iList.delete(sobj);
				break;
			}
		}
	}
	@Override
	public void clearList() throws Exception {
		ISortList iList= getList();
		List<SortListObject> list = iList.getRange(0, -1);
		for(SortListObject sobj: list)
		{
			String objId= sobj.getObjid();
			// Each listed record is cleared and then its entry is deleted. A record bound through
			// the custom calls for the same path shares this key, so it is cleared too.
			pigeon.getFlexObjectFactory().saveContent(objId, null);
			iList.delete(sobj);
		}
	}

	public void add2CustomList(String merchantId, String id)throws Exception {
		SortListObject sobj= new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(id);
		ISortList list= getCustomList(merchantId);
		list.add(sobj);
	}
	public void deleteFromCustomList(String merchantId, String id)throws Exception {
		ISortList iList= getCustomList(merchantId);
		List<SortListObject> list = iList.getRange(0, -1);
		for(SortListObject sobj: list)
		{
			String objId= sobj.getObjid();
			if(objId.equals(id))
			{
				iList.delete(sobj);
				break;
			}
		}
	}
	@Override
	public void clearCustomList(String merchantId) throws Exception {
		ISortList iList= getCustomList(merchantId);
		List<SortListObject> list = iList.getRange(0, -1);
		// Works like clearList but walks only this merchant's list; records that share a key with
		// plain bindings are cleared as well.
		for(SortListObject sobj: list)
		{
			String objId= sobj.getObjid();
			pigeon.getFlexObjectFactory().saveContent(objId, null);
			iList.delete(sobj);
		}
	}

	/**
	 * One fixed list name holds the keys of every plain binding, whatever the merchant.
	 */
	@Override
	public ISortList getList() throws Exception {
		//columnPath to ColumnId List
		return pigeon.getListFactory().getList("ProductColumnPath2ColumnIdList_All", true);
	}
	/**
	 * Each merchant gets its own list, named with the fixed prefix followed by the raw merchantId.
	 */
	@Override
	public ISortList getCustomList(String merchantId) throws Exception {
		//columnPath to ColumnId List
		return pigeon.getListFactory().getList("ProductColumnPath2ColumnIdList_Custom_"+merchantId, true);
	}

}

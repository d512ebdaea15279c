/*
 * Stores credit records as JSON content in the pigeon engine and links each one into a sorted list
 * named after the owner's type and id. addCreditRecord writes the record, then adds its id to that
 * list. getListData and getListDataByIds turn list entries or ids back into JSON objects with one
 * batch read. setPigeon must be called before any other method.
 */
package net.taltevan.isone.modules.credit.credit.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.credit.credit.ICreditRecordService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalCreditRecordService implements ICreditRecordService {

	IPigeonEngine pigeon;

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

	/**
	 * Mutates the caller's object by adding id and createTime, and returns the generated id.
	 */
	@Override
	public String addCreditRecord(String objType, String objId, JSONObject jCreditRecord) throws Exception {
		String id = getNewId();
		long curTime = System.currentTimeMillis();

		jCreditRecord.put("id", id);
		jCreditRecord.put("createTime", String.valueOf(curTime));
		// 保存到数据库
		pigeon.getFlexObjectFactory().saveContent(id, jCreditRecord.toString());

		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		// The list key is built from the creation time through getRevertComparableString with
		// width 14, so list order follows creation time.
		sobj.setKey(getPosKeyRevertTime(curTime));
		getCreditRecordList(objType, objId).add(sobj);
		return id;
	}

	@Override
	public JSONObject getCreditRecord(String id) throws Exception {
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if (StringUtils.isNotBlank(s)) return new JSONObject(s);
		return null;
	}

	@Override
	public ISortList getCreditRecordList(String objType, String objId) throws Exception {
		String listName = getListName(objType, objId);
		return this.pigeon.getListFactory().getList(listName, true);
	}

	/**
	 * For example, objType "user" and objId "u9" give "u9_user_creditRecordList".
	 */
	public String getListName(String objType, String objId) throws Exception {
		return objId + "_" + objType + "_creditRecordList";
	}

	private String getPosKeyRevertTime(long dateTime) throws Exception {
		return CommonTools.getRevertComparableString(dateTime, 14);
	}

	/**
	 * Ids are "creditRd_" followed by the next value from the generator's CreditRecord sequence.
	 */
	public String getNewId() throws Exception {
		return "creditRd_" + pigeon.getIdGenerator().getId("CreditRecord");
	}

	@Override
	public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
		if (sortList == null || sortList.size() == 0) {
			return new Vector<JSONObject>();
		}
		List<String> objIds = new Vector<String>();
		for (SortListObject sobj : sortList) {
			String objId = sobj.getObjid();
			objIds.add(objId);
		}
		return this.getListDataByIds(objIds, keepNull);
	}
	
	@Override
	public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if (ids == null || ids.size() == 0) {
			return result;
		}
		// Blank content means no stored record. With keepNull a null placeholder keeps result
		// positions aligned with ids; otherwise the entry is dropped and later positions shift.
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for (String s : lists) {
			if (StringUtils.isBlank(s)) {
				if(keepNull) result.add(null);
				continue;
			}
			result.add(new JSONObject(s));
		}
		return result;
	}

}

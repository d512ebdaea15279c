/*
 * Stores survey storeroom records on the pigeon engine. Each record is JSON saved under a
 * generated "surveyStoreroom_" id and indexed in its merchant's sort list by creation time.
 * Records from merchants other than head_merchant are also indexed in head_merchant's list.
 * Deletion rebuilds the entry from the stored createTime, so updates must keep that field, and
 * setPigeon has to be called first.
 */
package net.taltevan.isone.modules.questionnaire.impl;

import java.util.List;

import net.taltevan.isone.modules.questionnaire.ISurveyStoreroomService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyStoreroomService implements ISurveyStoreroomService {
	/**
	 * Injected through setPigeon and used by every method.
	 */
	IPigeonEngine pigeon;

	@Override
	public ISortList getSurveyStoreroomList(String merchantId)
			throws Exception {
		// Passing true asks the factory to create the list if it is missing.
		ISortList sortList = pigeon.getListFactory().getList(merchantId + "_surveyStoreroom_list", true);
		if(sortList == null){
			return null;
		}
		else{
			return sortList;
		}
	}

	@Override
	public JSONObject getSurveyStoreroom(String id) throws Exception {
		String surveyStoreroom = pigeon.getFlexObjectFactory().getContent(id);
		if(surveyStoreroom == null){
			return null;
		}
		else{
			return new JSONObject(surveyStoreroom);
		}
	}

	@Override
	public JSONArray getListDataByIds(List<String> ids) throws Exception {
		JSONArray array = new JSONArray();
		// Records are loaded one id at a time, and missing ones are skipped, so the array can be
		// shorter than ids and its positions need not line up with them.
		for(String id : ids){
			String surveyStoreroom = pigeon.getFlexObjectFactory().getContent(id);
			if(surveyStoreroom == null){
				continue;
			}
			else{
				JSONObject jSurveyStoreroom = new JSONObject(surveyStoreroom);
				array.put(jSurveyStoreroom);
			}
		}
		return array;
	}

	@Override
	public void deleteSurveyStoreroom(String id, String merchantId) throws Exception {
		// The record must exist, because its createTime is the key of the entry to remove.
		String strSurveyStoreroom = pigeon.getFlexObjectFactory().getContent(id);
		JSONObject jSurveyStoreroom = new JSONObject(strSurveyStoreroom);
		ISortList sortList = pigeon.getListFactory().getList(merchantId + "_surveyStoreroom_list", false);
		
		SortListObject obj = new SortListObject();
		obj.setKey(jSurveyStoreroom.optString("createTime"));
		obj.setObjid(id);
		sortList.delete(obj);
		if(!"head_merchant".equals(merchantId)){
			// This lookup does not create the list, and the null check skips the platform list
			// when it does not exist.
			ISortList head_m_list = pigeon.getListFactory().getList("head_merchant_surveyStoreroom_list", false);
			if(head_m_list != null){
				head_m_list.delete(obj);
			}
		}
		pigeon.getFlexObjectFactory().saveContent(id, null);
	}

	@Override
	public void updateSurveyStoreroom(JSONObject jSurveyStoreroom,
			String surveyStoreroomId) throws Exception {
		// Replaces the whole stored JSON, so createTime must be kept for a later delete to find
		// the entry.
		pigeon.getFlexObjectFactory().saveContent(surveyStoreroomId, jSurveyStoreroom.toString());
	}

	@Override
	public void addSurveyStoreroom(JSONObject jSurveyStoreroom,
			String merchantId) throws Exception {
		String id = getSurveyStoreroomNewId();
		jSurveyStoreroom.put("id", id);
		
		// The same timestamp is stored as createTime and used as the sort key.
		String currentTime = String.valueOf(System.currentTimeMillis());
		jSurveyStoreroom.put("createTime", currentTime);
		
		ISortList list = pigeon.getListFactory().getList(merchantId + "_surveyStoreroom_list", true);
		SortListObject sort = new SortListObject();
		sort.setKey(currentTime);
		sort.setObjid(id);
		list.add(sort);
		/**
		 * 如果不是平台，多加一份到平台的集合
		 */
		if(!"head_merchant".equals(merchantId)){
			// Entries from any merchant other than head_merchant are also added to
			// head_merchant_surveyStoreroom_list.
			ISortList head_m_list = pigeon.getListFactory().getList("head_merchant_surveyStoreroom_list", true);
			head_m_list.add(sort);
		}
		
		
		pigeon.getFlexObjectFactory().saveContent(id, jSurveyStoreroom.toString());
	}
	
	public String getSurveyStoreroomNewId() throws Exception {
		// For example, "surveyStoreroom_3" when the generator returns 3 for
		// "surveyStoreroomColumn".
		String id = "surveyStoreroom_" + pigeon.getIdGenerator().getId("surveyStoreroomColumn");
		return id;
	}

	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

}

/*
 * Contract for credit records: storing a record and linking it into a sorted list for each owning
 * object, reading one record, and turning list entries or ids back into record content.
 */
package net.taltevan.isone.modules.credit.credit;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface ICreditRecordService {

	public String addCreditRecord(String objType, String objId, JSONObject jCreditRecord) throws Exception;

	public JSONObject getCreditRecord(String id) throws Exception;

	/**
	 * 获得积分记录列表
	 */
	public ISortList getCreditRecordList(String objType, String objId) throws Exception;

	/**
	 * keepNull decides whether a missing record yields a null in the result or is left out.
	 */
	public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception;

	public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception;

}

/*
 * Declares the storage contract for three CPS record kinds: members, logs and statistics. Members
 * support create, read, update and delete, plus lookup by user id. Logs are found or created per
 * member, object type and object id. Statistics are filed under a log id. Each kind offers sorted
 * id lists and a bulk loader that turns a page of ids into JSON objects.
 */
package net.taltevan.isone.modules.cps;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

public interface ICpsService {		
	public String addCpsMember(JSONObject jCpsMember) throws Exception;

	public void deleteCpsMember(String CpsMemberId) throws Exception;

	public void updateCpsMember(JSONObject jCpsMember) throws Exception;

	public JSONObject getCpsMember(String CpsMemberId) throws Exception;
	
	public JSONObject getCpsMemberByKey(String userId) throws Exception;

	/**
	 * Returns the sorted index of all member ids; page through it, then load the records with
	 * getCpsMemberListDataByIds.
	 */
	public ISortList getCpsMemberIdList() throws Exception;

	public void addIndexingQue(String objId) throws Exception;

	/**
	 * When keepNull is true, a missing record yields a null entry instead of being dropped, so
	 * positions stay aligned with the loaded contents.
	 */
	public List<JSONObject> getCpsMemberListDataByIds(List<String> ids, boolean keepNull) throws Exception;

	/**
	 * 获取 某一商品栏目 上下级的cps返利比例
	 */
	public JSONObject getcpsCommissionRateProportion(String categoryId) throws Exception;

	//====================================cpsLog===============================================

	/**
	 * 根据 cpsMemberId_objType_objId 查找唯一的log记录（同一用户，同一商品，一条记录就行了）
	 */
	public String checkCpsLog(String cpsMemberId, String objType, String objId) throws Exception;

	public ISortList getCpsLogsList() throws Exception;

	public ISortList getCpsLogsList(String objType) throws Exception;

	public List<JSONObject> getCpsLogsListDataByIds(List<String> ids, boolean keepNull) throws Exception;

	//===================================cpsStatistics==========================================

	public String addCpsStatistics(JSONObject jCpsStatistics) throws Exception;

	public JSONObject getCpsStatistics(String CpsStatisticsId) throws Exception;

	public ISortList getCpsStatisticsList(String cpsLogId) throws Exception;//传入cpsLog 的值

	public List<JSONObject> getCpsStatisticsListDataByIds(List<String> ids, boolean keepNull) throws Exception;
}

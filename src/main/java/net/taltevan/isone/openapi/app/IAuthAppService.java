/*
 * Contract for authorized apps stored as JSON records: create by type for a user, update, reset
 * the key, look up by key or by id, delete, and list per merchant and type. It also stores
 * temporary codes and access statistics per app key and date. It turns sort-list entries or id
 * lists into loaded records. The exposed key generator supplies the random credentials.
 */
package net.taltevan.isone.openapi.app;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IAuthAppService {

	IAuthAppKeyGenerator getAuthAppKeyGenerator();

	String addApp(String appType, JSONObject app,String userId) throws Exception;

	void updateApp(JSONObject app) throws Exception ;

	JSONObject resetAppKey(String appId)  throws Exception ;

	JSONObject getAppByKey(String appKey)  throws Exception ;

	JSONObject getAppById(String appId)  throws Exception ;

	boolean deleteApp(String appId) throws Exception ;

	ISortList getAppList(String merchantId, String authAppType) throws Exception ;

	JSONObject getTempCode(String appId) throws Exception ;

	void saveTempCode(String id, JSONObject jCode) throws Exception ;

	JSONObject getAccessStat(String appKey, String date) throws Exception ;

	void saveAccessStat(String appKey, String date, JSONObject jData) throws Exception ;

	void addAccessStat2List(String appKey, String date) throws Exception ;

	ISortList getAccessStatList() throws Exception ;

	List<JSONObject> getListData(List<SortListObject> sortList,
			boolean keepNull) throws Exception ;

	List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception ;

}

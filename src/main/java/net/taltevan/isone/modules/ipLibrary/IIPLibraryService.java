/*
 * Declares storage for IP range records held as JSON: adding, updating, reading and deleting
 * single records, reading the shared sort list, turning list entries or ids into records, and
 * queuing a record id for search indexing.
 */
package net.taltevan.isone.modules.ipLibrary;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IIPLibraryService {

	public ISortList getList() throws Exception;

	void addIpLibrary(JSONObject jIP,String Id, String currUserId) throws Exception;

	void updateIpLibrary(String id, JSONObject jIp, String currUserId) throws Exception;

	JSONObject getIpLibrary(String id) throws Exception;

	boolean deleteIpLibrary(String id) throws Exception;

	List<JSONObject> getListData(List<SortListObject> sortList) throws Exception;

	List<JSONObject> getListDataByIds(List<SortListObject> sortList, List<String> objIds) throws Exception;

	List<JSONObject> getListDataByIds(List<String> objIds) throws Exception;

	public void addIndexingQue(String objId) throws Exception;


}

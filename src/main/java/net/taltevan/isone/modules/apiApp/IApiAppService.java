/*
 * Defines the contract for API app records: adding and updating by app key with the acting user,
 * fetching and deleting by key, a sorted index list, and bulk loading of records as JSON.
 */
package net.taltevan.isone.modules.apiApp;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IApiAppService {
    public void addApiApp(String apiAppKey, JSONObject jApiApp, String userId) throws Exception;

    public void updateApiApp(String apiAppKey, JSONObject jApiApp, String userId) throws Exception;

    public JSONObject getApiApp(String subApiApp) throws Exception;

    public boolean deleteApiApp(String subApiApp) throws Exception;

    public ISortList getList() throws Exception;

    public List<JSONObject> getListData(List<SortListObject> sortList) throws Exception;

    /**
     * List entries and ids are expected at matching positions; the implementation uses the entry
     * at a position to prune the record that is blank there.
     */
    List<JSONObject> getListDataByIds(List<SortListObject> sortList, List<String> ids) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> ids) throws Exception;
}

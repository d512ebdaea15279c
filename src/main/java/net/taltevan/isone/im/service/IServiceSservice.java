/*
 * Contract for storing service records as JSON objects keyed by id, for keeping per-merchant
 * sorted lists of service ids, and for binding services to users. The lookup methods return the
 * stored JSON, or lists of it loaded in bulk through getListData and getListDataByIds.
 */
package net.taltevan.isone.im.service;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IServiceSservice {

    public String addService(JSONObject jService) throws Exception;

    public void deleteService(String id) throws Exception;

    public JSONObject getService(String id) throws Exception;

    public ISortList getServiceList(String merchantId) throws Exception;

    public List<JSONObject> getServiceChatList(String merchantId) throws Exception;

    /**
     * When keepNull is true, ids whose content is missing give null entries instead of being left
     * out.
     */
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull)
            throws Exception;

    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull)
            throws Exception;

    public void updateService(JSONObject jService) throws Exception;

    public void bindService(JSONObject jsonService, String userId, String loginId) throws Exception;

    public void removeBinding(JSONObject jsonService, String userId) throws Exception;

    public JSONObject getServiceBindings(String userId) throws Exception;

    public ISortList getGroupOnServiceList(String merchantId) throws Exception;

}

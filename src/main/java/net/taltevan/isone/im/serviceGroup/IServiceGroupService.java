/*
 * Contract for service groups stored as JSON objects, for the per-key lists of group ids and, for
 * each group, a list of member service ids. Adding a service to a group or removing it from a
 * group also changes the merchant's list of services that are not in any group.
 */
package net.taltevan.isone.im.serviceGroup;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IServiceGroupService {

    public String addServiceGroup(JSONObject jServiceGroup, String userId, String merchantId)
            throws Exception;

    public void deleteServiceGroup(String serviceGroupId, String merchantId) throws Exception;

    public JSONObject getServiceGroup(String serviceGroupId) throws Exception;

    public void updateServiceGroup(JSONObject jServiceGroup, String userId) throws Exception;

    public ISortList getList(String userId) throws Exception;

    public List<JSONObject> getServiceGroupList(String userId) throws Exception;

    /**
     * Returns the member list of one group, which holds service ids.
     */
    public ISortList getService2GroupList(String serviceGroupId) throws Exception;

    public void addService2ServiceGroup(String serviceId, String serviceGroupId, String merchantId) throws Exception;

    public void deleteServiceFromServiceGroup(String serviceId, String serviceGroupId, String merchantId) throws Exception;

    /**
     * The array holds group entries that carry a "groupId" field; entries without one are ignored.
     */
    public void deleteServiceFromAllServiceGroup(String serviceId, JSONArray serviceGroups) throws Exception;

    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull)
            throws Exception;

    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull)
            throws Exception;
}

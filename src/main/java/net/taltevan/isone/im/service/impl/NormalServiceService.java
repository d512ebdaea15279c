/*
 * Stores each service as a JSON string in the pigeon flex object store under its id, and puts its
 * id into two per-merchant sorted lists, "ServiceService_" and "GroupOnService_", under a key
 * derived from pos. Add and delete change the stored JSON and both lists together, while update
 * only rewrites the JSON. Per-user bindings live in a separate JSON object stored under
 * "servbind_" plus the user id, whose keys are the bound service ids. Add, update and delete also
 * push the id and name to the optional indexing queue.
 */
package net.taltevan.isone.im.service.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.im.service.IServiceSservice;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalServiceService implements IServiceSservice {

    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * May be left unset; addIndexingQue then does nothing.
     */
    IQueueService queueService;

    public IQueueService getQueueService() {
        return queueService;
    }

    public void setQueueService(IQueueService queueService) {
        this.queueService = queueService;
    }

    @Override
    public String addService(JSONObject jService) throws Exception {
        // optInt gives 0 when pos is missing, and 0 is treated as unset below.
        int pos = jService.optInt("pos");
        String id = jService.optString("id");
        String name = jService.optString("name");
        String gender = jService.optString("gender");
        String merchantId = jService.optString("merchantId");
        // Name and gender are required; when either is blank, nothing is stored.
        if (StringUtils.isBlank(name) || StringUtils.isBlank(gender)) {
            throw new NullPointerException("name or gender is null.");
        }
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }
        jService.put("id", id);
        // A zero pos defaults to 100 and is written back, so the stored JSON and the list key
        // agree.
        if (pos == 0) {
            pos = 100;
            jService.put("pos", pos);
        }
        SortListObject sobj;
        pigeon.getFlexObjectFactory().saveContent(id, jService.toString());
        // deleteService and the group service rebuild this key with the same call from the stored
        // pos, so that their deletes match this entry.
        sobj = new SortListObject(CommonTools.getRevertComparableString(pos, 10), id);
        getServiceServiceList(merchantId).add(sobj);
        // A new service also starts in the group-on list; the group service removes it from that
        // list when the service joins a group.
        getGroupOnServiceList(merchantId).add(sobj);
        addIndexingQue(id);
        addIndexingQue(name);
        return id;
    }

    @Override
    public void deleteService(String id) throws Exception {
        SortListObject sobj;
        String content = pigeon.getFlexObjectFactory().getContent(id);
        // An id with no stored content makes the call a no-op.
        if (StringUtils.isBlank(content)) {
            return;
        }
        JSONObject jObj = new JSONObject(content);
        if (jObj == null) {
            return;
        }
        String merchantId = jObj.optString("merchantId");
        // The key comes from the stored pos, and updateService does not move list entries, so the
        // delete only finds the entry if pos has not changed since addService.
        sobj = new SortListObject(CommonTools.getRevertComparableString(jObj.getInt("pos"), 10), id);
        getServiceServiceList(merchantId).delete(sobj);
        getGroupOnServiceList(merchantId).delete(sobj);
        // The record is overwritten with null content after both list entries are removed.
        pigeon.getFlexObjectFactory().saveContent(id, null);
        addIndexingQue(id);
        addIndexingQue(jObj.optString("name"));
    }

    @Override
    public JSONObject getService(String id) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        } else {
            return null;
        }
    }

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull)
            throws Exception {
        // An empty input returns a new empty Vector without touching the store.
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }
        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(objIds, keepNull);
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull)
            throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        List<String> lists;
        // Blank contents become null entries when keepNull is true and are skipped otherwise.
        lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
            } else {
                result.add(new JSONObject(s));
            }
        }
        return result;
    }

    @Override
    public ISortList getServiceList(String merchantId) throws Exception {
        return getServiceServiceList(merchantId);
    }

    @Override
    public void updateService(JSONObject jService) throws Exception {
        // A blank id means nothing is saved or queued; the sorted lists are never changed here.
        String id = jService.optString("id");
        if (StringUtils.isNotBlank(id)) {
            pigeon.getFlexObjectFactory().saveContent(id, jService.toString());
            addIndexingQue(id);
            addIndexingQue(jService.optString("name"));
        }
    }

    @Override
    public void bindService(JSONObject jsonService, String userId, String loginId) throws Exception {
        // The service record is updated before the user's binding object is read.
        jsonService.put("bindUserId", userId);
        jsonService.put("bindUserName", loginId);
        this.updateService(jsonService);
        String serviceId = (String) jsonService.get("id");
        String s = pigeon.getFlexObjectFactory().getContent("servbind_" + userId);
        JSONObject jsonBinding;
        if (StringUtils.isNotBlank(s)) {
            jsonBinding = new JSONObject(s);
        } else {
            jsonBinding = new JSONObject();
        }
        // The check counts every key, including "id", and runs before the new id is added. If it
        // throws, the service record has already been saved with the binding fields.
        if(jsonBinding.getObjectMap().size() > 100){
            throw new Exception("one person can be at least 100 service.");
        }
        jsonBinding.put("id", "servbind_" + userId);
        // Each service id maps to itself, so binding the same service twice leaves one key.
        jsonBinding.put(serviceId, serviceId);
        pigeon.getFlexObjectFactory().saveContent("servbind_" + userId, jsonBinding.toString());
    }

    @Override
    public void removeBinding(JSONObject jsonService, String userId) throws Exception {
        if (jsonService.has("bindUserId")){
            jsonService.remove("bindUserId");
        }
        if (jsonService.has("bindUserName")){
            jsonService.remove("bindUserName");
        }
        // The record is saved without the two binding fields before the user's binding object is
        // touched.
        this.updateService(jsonService);
        String s = pigeon.getFlexObjectFactory().getContent("servbind_" + userId);

        // If the user has no binding object, only the service record changes.
        if (StringUtils.isNotBlank(s)) {
            JSONObject jsonBinding = new JSONObject(s);
            String serviceId = (String) jsonService.get("id");
            jsonBinding.remove(serviceId);
            pigeon.getFlexObjectFactory().saveContent("servbind_" + userId, jsonBinding.toString());
        }
    }

    @Override
    public JSONObject getServiceBindings(String userId) throws Exception {
        // A user with no bindings gets a new empty object, not null.
        String s = pigeon.getFlexObjectFactory().getContent("servbind_" + userId);
        JSONObject jsonBinding;
        if (StringUtils.isNotBlank(s)) {
            jsonBinding = new JSONObject(s);
        } else {
            jsonBinding = new JSONObject();
        }
        return jsonBinding;
    }

    private String getNewId() throws Exception {
        // Ids come from the "ServiceService" counter; for example, counter value 42 gives
        // "srvi_42".
        long l = pigeon.getIdGenerator().getId("ServiceService");
        String id = "srvi_" + l;
        return id;
    }

    private ISortList getServiceServiceList(String merchantId) throws Exception {
        // For example, merchant "m1" gives "ServiceService_m1".
        String listName = "ServiceService_" + merchantId;
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    @Override
    public ISortList getGroupOnServiceList(String merchantId) throws Exception {
        // NormalServiceGroupService builds the same name, so both classes work on the same list.
        String listName = "GroupOnService_" + merchantId;
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    public void addIndexingQue(String id) throws Exception {
        if (queueService != null) {
            queueService.addQueue(id);
        }
    }

    @Override
    public List<JSONObject> getServiceChatList(String merchantId) throws Exception {
        ISortList slist = getServiceServiceList(merchantId);
        // Blank records are dropped because keepNull is false.
        List<SortListObject> lst = slist.getRange(0, -1);
        return getListData(lst, false);
    }

}

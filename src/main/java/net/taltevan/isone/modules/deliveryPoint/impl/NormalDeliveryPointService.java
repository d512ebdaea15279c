/*
 * Keeps delivery points in the pigeon engine. Each point is a JSON string saved under its id; each
 * column and merchant has a sorted list of ids keyed by pos and creation time; and a per-merchant
 * key maps a code to an id. getDeliveryPointList and every code-map call resolve to the Mall-named
 * list and keys, so add, delete, lookup by code and repair share them. Deletion is soft: the
 * stored object gets isDeleted, and its list entry and code mapping are removed. setPigeon must be
 * called before any other method.
 */
package net.taltevan.isone.modules.deliveryPoint.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.deliveryPoint.IDeliveryPointService;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalDeliveryPointService implements IDeliveryPointService {
    /**
     * Supplies the id generator, the key-to-string content store and the named sorted lists used
     * below.
     */
    IPigeonEngine pigeon;
    IQueueService queueService;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public void setQueueService(IQueueService queueService) {
        this.queueService = queueService;
    }

    /**
     * Column "c1" and merchant "m1" give "c1_m1_deliveryPoints"; the Mall variant below ends in
     * "_MallDeliveryPoints" instead.
     */
    private String getDeliveryPointListName(String columnId, String merchantId) {
        return columnId + "_" + merchantId + "_deliveryPoints";
    }

    private String getDeliveryPointListNameFromMall(String columnId, String merchantId) {
        return columnId + "_" + merchantId + "_MallDeliveryPoints";
    }

    /**
     * Ids are "deliveryPoint_" followed by the next value of the generator's "DeliveryPoint"
     * sequence.
     */
    private String getNewId() throws Exception {
        return "deliveryPoint_" + pigeon.getIdGenerator().getId("DeliveryPoint");
    }

    /**
     * The key ignores columnId, so a code maps to one id per merchant across all columns; merchant
     * "m1" and code "A01" give "m1_A01_MallDeliveryPointCode2Id".
     */
    private String getCode2IdMapKey(String merchantId, String code) throws Exception {
    	return this.getCode2IdMapKeyFromMall(merchantId, code);
    }

    private String getCode2IdMapKeyFromERP(String merchantId, String code)throws Exception{
        return merchantId + "_" + code + "_DeliveryPointCode2Id";    	
    }
    
    private String getCode2IdMapKeyFromMall(String merchantId, String code)throws Exception{
        return merchantId + "_" + code + "_MallDeliveryPointCode2Id";    	
    }

    @Override
    public void saveCode2IdMap(String id, String merchantId, String code) throws Exception {

        // Any blank part skips the write silently instead of failing.
        if (StringUtils.isBlank(id) || StringUtils.isBlank(merchantId) || StringUtils.isBlank(code)) {
            return;
        }
        String key = getCode2IdMapKey(merchantId, code);
        JSONObject obj = new JSONObject();
        obj.put("id", id);

        // One key holds one id, so saving a second point with the same code replaces the mapping.
        pigeon.getFlexObjectFactory().saveContent(key, obj.toString());

    }

    @Override
    public void removeCode2IdMap(String merchantId, String code) throws Exception {
        String key = getCode2IdMapKey(merchantId, code);
        // Clears the mapping by saving null content; getCode2IdMap treats blank content as no
        // mapping.
        pigeon.getFlexObjectFactory().saveContent(key, null);

    }

    @Override
    public JSONObject getCode2IdMap(String merchantId, String code) throws Exception {

        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(code)) {
            return null;
        }
        String key = getCode2IdMapKey(merchantId, code);
        String s = pigeon.getFlexObjectFactory().getContent(key);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        } else {
            return null;
        }
    }

    @Override
    public ISortList getDeliveryPointList(String columnId, String merchantId) throws Exception {
        return this.getDeliveryPointListFromMall(columnId, merchantId);
    }

    @Override
    public ISortList getDeliveryPointListFromERP(String columnId, String merchantId) throws Exception {
        String listName = getDeliveryPointListName(columnId, merchantId);
        return pigeon.getListFactory().getList(listName, true);
    }

    
    @Override
    public ISortList getDeliveryPointListFromMall(String columnId, String merchantId) throws Exception {
        String listName = getDeliveryPointListNameFromMall(columnId, merchantId);
        return pigeon.getListFactory().getList(listName, true);
    }
    
    
    @Override
    public String addDeliveryPoint(String columnId, String merchantId, String userId, JSONObject jDeliveryPoint)
            throws Exception {
        // A supplied id is kept, so adding with an existing id writes over that point's content.
        String id = jDeliveryPoint.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }
        jDeliveryPoint.put("id", id);

        int pos = jDeliveryPoint.optInt("pos");
        if (pos == 0) {
            jDeliveryPoint.put("pos", "100");
            pos = 100;
        } else {
            jDeliveryPoint.put("pos", String.valueOf(pos));
        }
        // optInt gives 0 for a missing, zero or non-numeric pos, which becomes 100. This put
        // replaces the string forms above, so pos is always stored as a number.
        jDeliveryPoint.put("pos", pos);

        // A supplied non-zero createTime and any lastModifiedTime are kept; only a missing
        // createTime is set to now, together with lastModifiedTime.
        long createTime = jDeliveryPoint.optLong("createTime");
        if (createTime == 0L) {
            createTime = System.currentTimeMillis();
            jDeliveryPoint.put("createTime", String.valueOf(createTime));
            jDeliveryPoint.put("lastModifiedTime", String.valueOf(createTime));
        }

        jDeliveryPoint.put("createUserId", userId);
        jDeliveryPoint.put("lastModifiedUserId", userId);

        jDeliveryPoint.put("merchantId", merchantId);
        jDeliveryPoint.put("columnId", columnId);

        // A blank code throws before anything is stored, though the fields above are already set
        // on the caller's object.
        String code = jDeliveryPoint.optString("code");
        if (StringUtils.isBlank(code)) {
            throw new NullPointerException();
        }

        // Content is saved before the list entry and code mapping, so if a later step throws, the
        // point exists without them.
        pigeon.getFlexObjectFactory().saveContent(id, jDeliveryPoint.toString());

        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // deleteDeliveryPoint and repair rebuild this key from the stored pos and createTime, so
        // it matches only while those fields are unchanged.
        sobj.setKey(getPosKey(pos, createTime));
        this.getDeliveryPointList(columnId, merchantId).add(sobj);

        saveCode2IdMap(id, merchantId, code);

        return id;
    }

    @Override
    public void updateDeliveryPoint(String id, String userId, JSONObject jDeliveryPoint) throws Exception {
        // id must be non-null, and a mismatch with the object's own id throws.
        if (!id.equals(jDeliveryPoint.optString("id"))) {
            throw new Exception("id not same");
        }

        jDeliveryPoint.put("lastModifiedUserId", userId);
        jDeliveryPoint.put("lastModifiedTime", String.valueOf(System.currentTimeMillis()));

        // Replaces the whole stored object but leaves the sorted list and code map alone, so a
        // changed code or pos here is not reflected in them.
        pigeon.getFlexObjectFactory().saveContent(id, jDeliveryPoint.toString());
    }

    @Override
    public JSONObject getDeliveryPoint(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            JSONObject jDeliveryPoint = new JSONObject(s);
            // Soft-deleted points read as absent.
            boolean isDeleted = jDeliveryPoint.optBoolean("isDeleted");
            if (isDeleted) {
                return null;
            }
            return jDeliveryPoint;
        }
        return null;
    }

    /**
     * Returns soft-deleted points too. deleteDeliveryPoint uses it, so deleting twice restamps
     * deleteUserId and deleteTime.
     */
    public JSONObject getDeliveryPointUnCheck(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        }
        return null;
    }

    @Override
    public JSONObject getDeliveryPointByCode(String merchantId, String code) throws Exception {
        JSONObject code2IdMap = getCode2IdMap(merchantId, code);
        if (code2IdMap == null) {
            return null;
        }
        String id = code2IdMap.optString("id");
        if (StringUtils.isBlank(id)) {
            return null;
        }
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            JSONObject jDeliveryPoint = new JSONObject(s);
            boolean isDeleted = jDeliveryPoint.optBoolean("isDeleted");
            if (isDeleted) {
                return null;
            }
            return jDeliveryPoint;
        }
        return null;
    }

    @Override
    public void deleteDeliveryPoint(String id, String columnId, String merchantId, String userId) throws Exception {

        JSONObject jDeliveryPoint = getDeliveryPointUnCheck(id);
        if (jDeliveryPoint == null) {
            return;
        }
        // pos and createTime are read before the object changes, so the rebuilt list key matches
        // the one built at add.
        long createTime = jDeliveryPoint.optLong("createTime");
        String code = jDeliveryPoint.optString("code");

        String posKey = getPosKey(jDeliveryPoint.optInt("pos"), createTime);

        jDeliveryPoint.put("isDeleted", true);
        jDeliveryPoint.put("deleteUserId", userId);
        jDeliveryPoint.put("deleteTime", String.valueOf(System.currentTimeMillis()));

        pigeon.getFlexObjectFactory().saveContent(id, jDeliveryPoint.toString());

        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(posKey);
        this.getDeliveryPointList(columnId, merchantId).delete(sobj);

        // The mapping is removed only if it still points to this id, so a newer point saved under
        // the same code keeps its mapping.
        JSONObject code2IdMap = getCode2IdMap(merchantId, code);
        if (code2IdMap != null && id.equals(code2IdMap.optString("id"))) {
            removeCode2IdMap(merchantId, code);
        }
    }

    /**
     * Joins pos through CommonTools.getComparableString with width 5 and the creation time in
     * whole seconds through getRevertComparableString with width 11, separated by "_"; the
     * division drops the milliseconds.
     */
    private String getPosKey(int pos, long time) throws Exception {
        String key = CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(
                time / 1000L, 11);
        return key;
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        // Objects are returned as stored, soft-deleted ones included. With keepNull false, blank
        // contents are dropped, so positions stop lining up with ids.
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0)
            return result;

        List<String> objIds = new Vector<String>();
        for (String objId : ids)
            objIds.add(objId);
        List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);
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
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        if (sortList.size() == 0)
            return new Vector<JSONObject>();
        // Util.getIds takes the ids from the sort-list entries, which are then loaded in one
        // getContents call.
        List<String> objIds = Util.getIds(sortList);

        return getListDataByIds(objIds, keepNull);
    }
    
    /**
     * 把配送点重新加入商城列表，并建立code与id的对照
     */
    @Override
    public boolean repair_deliveryPointFormErpToMall(JSONObject jDeliveryPoint)throws Exception{
    	// Requires a non-empty object carrying id, columnId, merchantId and code; otherwise it
    	// returns false without writing anything.
    	if(null==jDeliveryPoint||0>=jDeliveryPoint.length()){
    		return false;
    	}
        String id = jDeliveryPoint.optString("id");
        String columnId=jDeliveryPoint.optString("columnId");
        String merchantId=jDeliveryPoint.optString("merchantId");
        String code = jDeliveryPoint.optString("code");
        if (StringUtils.isBlank(id)||StringUtils.isBlank(columnId)||StringUtils.isBlank(merchantId)||StringUtils.isBlank(code)) {
            return false;
        }
        // The stored content is neither written nor checked for isDeleted. A missing pos builds
        // the key with 0, while add always stores a non-zero pos.
        int pos = jDeliveryPoint.optInt("pos");
        long createTime = jDeliveryPoint.optLong("createTime");
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(getPosKey(pos, createTime));
        this.getDeliveryPointList(columnId, merchantId).add(sobj);
        saveCode2IdMap(id, merchantId, code);
        return true;    	
    }
}

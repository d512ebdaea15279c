/*
 * Manages hotel records and their rooms on top of a versioned object store and the pigeon engine's
 * content store and sorted lists. Hotels go through versionObjectService (add,
 * checkout/update/checkin, head copy), while rooms are plain content entries keyed by their own id
 * and ordered in a per-hotel room list. After a hotel changes, list dispatch places it in or
 * removes it from named sorted lists per column and merchant. Each list key is recorded through
 * ObjectPosUtil so the entry can be found and deleted later, and the hotel id is queued for
 * HotelIndexingTask. Deletes are soft: records get isDeleted and stay stored.
 */
package net.taltevan.isone.modules.hotel.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.HotelIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.common.ObjectPosUtil;
import net.taltevan.isone.modules.hotel.HotelUtil;
import net.taltevan.isone.modules.hotel.IHotelService;
import net.taltevan.isone.modules.versionobject.IVersionedObjectService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalHotelService implements IHotelService {
    /**
     * Engine that supplies the resource lock, id generator, flat content store and sorted list
     * factory; it must be injected before any method that stores, loads or lists data.
     */
    IPigeonEngine pigeon;
    /**
     * Versioned store for hotels; rooms never pass through it.
     */
    IVersionedObjectService versionObjectService;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Lock used by updateHotelPos, keyed by hotel id, so that two position updates for one hotel
     * can't interleave their delete-old-key and add-new-key steps.
     */
    public IResourceLock getLocker() {
        return pigeon.getLock();
    }

    public void setVersionObjectService(IVersionedObjectService versionObjectService) {
        this.versionObjectService = versionObjectService;
    }

    /**
     * Main hotel list name per column and merchant, e.g. columnId "c1" and merchantId "m1" give
     * "Hotels_m1_c1"; the normal list below uses the same key layout with a different prefix.
     */
    public String getHotelListName(String columnId, String merchantId) {
        return "Hotels" + "_" + merchantId + "_" + columnId;
    }

    public String getNormalHotelListName(String columnId, String merchantId) {
        return "NormalHotels" + "_" + merchantId + "_" + columnId;
    }

    public String getRoomListName(String objId) {
        return "HotelRooms" + "_" + objId;
    }

    /**
     * Hotel ids are "h_" plus the next value of the generator's "hotel" sequence; rooms use their
     * own sequence and "room_" prefix.
     */
    public String getNewId() throws Exception {
        return "h_" + pigeon.getIdGenerator().getId("hotel");
    }

    public String getRoomNewId() throws Exception {
        return "room_" + pigeon.getIdGenerator().getId("HotelRoom");
    }


    @Override
    public String addHotel(String columnId, String merchantId, String userId, JSONObject jHotel) throws Exception {
        // A caller-supplied objId is kept; only a blank one gets a generated id, which is then
        // written into the "id" field.
        String id = jHotel.optString("objId");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }
        jHotel.put("id", id);

        long createTime = System.currentTimeMillis();

        jHotel.put("createTime", String.valueOf(createTime));

        jHotel.put("createUser", userId);
        jHotel.put("lastModifiedUserId", userId);
        jHotel.put("lastModifiedTime", String.valueOf(System.currentTimeMillis()));

        // New hotels start with certifyState "0" and publish and enable states "Y", which decides
        // their first list placement.
        setDefaultHotelState(jHotel);

        versionObjectService.addObject(jHotel, id, userId, false);

        // Dispatch reads the head copy back from the versioned store rather than jHotel, so list
        // placement uses the stored fields (objId, merchantId, regionId).
        JSONObject headHotel = versionObjectService.getHeadCopy(id);
        // Puts the new hotel into its five initial main lists, each at position 100.
        doInitHotelListDispatch(headHotel);

        addIndexingQue(id);

        return id;
    }

    @Override
    public String addRoom(String objId, String userId, JSONObject jRoom) throws Exception {
        String id = jRoom.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getRoomNewId();
        }
        jRoom.put("id", id);
        // optInt gives 0 when pos is absent or not numeric, and 0 is treated as unset: a room sent
        // without pos is stored with pos "100" and listed under the key for 100.
        int pos = jRoom.optInt("pos");
        if (pos == 0) {
            jRoom.put("pos", "100");
            pos = 100;
        } else {
            jRoom.put("pos", String.valueOf(pos));
        }
        long createTime = System.currentTimeMillis();

        jRoom.put("createTime", String.valueOf(createTime));
        jRoom.put("createUser", userId);

        // The sort list entry pairs the room id with its position key; the same id and key must be
        // rebuilt to delete it later.
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(getPosKey(pos));

        // The entry goes into the list before the content is saved.
        getRoomList(objId).add(sobj);
        pigeon.getFlexObjectFactory().saveContent(id, jRoom.toString());
        return id;
    }

    @Override
    public JSONObject getHotel(String hotelId) throws Exception {
        if (StringUtils.isBlank(hotelId)) {
            return null;
        }
        // Returns null for a blank id, a missing head copy, or a head marked isDeleted, so callers
        // can't tell these three cases apart.
        JSONObject head = versionObjectService.getHeadCopy(hotelId);
        if (head == null) {
            return null;
        }
        boolean isDeleted = head.optBoolean("isDeleted");
        if (isDeleted) {
            return null;
        }
        return head;
    }

    @Override
    public JSONObject getHotel(String hotelId, String versionId) throws Exception {
        // Reads a specific version straight from the versioned store; unlike the head lookup, no
        // isDeleted filtering happens here.
        return versionObjectService.getObject(hotelId, versionId);
    }

    @Override
    public JSONObject getRoom(String id) throws Exception {
        // Rooms are stored as JSON text under their raw id; blank text yields null.
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        } else {
            return null;
        }
    }

    @Override
    public void updateHotel(String hotelId, JSONObject jHotel, String userId) throws Exception {
        String id = jHotel.optString("objId");
        // The payload's objId must match hotelId, otherwise the update is rejected before anything
        // is checked out or written.
        if (!hotelId.equals(id)) {
            throw new Exception("对象不一致");
        }
        // Checks the hotel out under version "hd" only when it is not already checked out, then
        // always checks it in after updating.
        if (!isCheckedOut(hotelId)) {
            checkout(hotelId, userId, "hd");
        }
        jHotel.put("lastModifiedUserId", userId);
        jHotel.put("lastModifiedTime", String.valueOf(System.currentTimeMillis()));

        versionObjectService.update(id, jHotel, userId);
        checkin(hotelId, userId);
        addIndexingQue(hotelId);
    }

    @Override
    public void updateRoom(JSONObject jRoom, String userId) throws Exception {
        String id = jRoom.optString("id");
        if (StringUtils.isBlank(id)) {
            throw new NullPointerException();
        }

        // The stored pos overwrites whatever pos the caller sent, so a plain update can't move the
        // room's key out of step with its room list entry; position changes go through
        // updateRoomPos.
        JSONObject oldRoom = getRoom(id);
        jRoom.put("pos", oldRoom.optString("pos"));
        jRoom.put("lastModifiedUserId", userId);
        jRoom.put("lastModifiedTime", String.valueOf(System.currentTimeMillis()));

        pigeon.getFlexObjectFactory().saveContent(id, jRoom.toString());
    }

    @Override
    public void deleteHotel(String hotelId, String columnId, String merchantId, String userId) throws Exception {
        // Missing or already deleted hotels return quietly, so a repeated delete is a no-op.
        JSONObject jHotel = getHotel(hotelId);
        if (jHotel == null) {
            return;
        }
        versionObjectService.deleteCheckOutObject(hotelId, userId);
        jHotel.put("isDeleted", true);
        jHotel.put("deleteUserId", userId);
        jHotel.put("deleteTime", String.valueOf(System.currentTimeMillis()));
        // The deleted state is written directly under hotelId + "_hd", the same content key that
        // getListDataByIds reads, bypassing versionObjectService.update.
        pigeon.getFlexObjectFactory().saveContent(hotelId + "_hd", jHotel.toString());
        // Removes the hotel from every list it was dispatched to, using the keys recorded in
        // ObjectPosUtil.
        doHotelListDispatchByDeleteState(jHotel);

        IsoneModulesEngine.recycleService.add2RecycleList(hotelId, "head_merchant", "recycle_1005");
        addIndexingQue(hotelId);
    }


    @Override
    public void deleteRoom(String hotelId, String id, String userId) throws Exception {
        JSONObject jRoom = getRoom(id);
        if (jRoom == null) {
            return;
        }
        // The list key is rebuilt from the stored pos, since the room list entry can only be
        // deleted with the key it was added under.
        String posKey = getPosKey(jRoom.optInt("pos"));
        jRoom.put("isDeleted", true);
        jRoom.put("deleteUserId", userId);
        jRoom.put("deleteTime", String.valueOf(System.currentTimeMillis()));
        // The room stays in the content store marked deleted; only its room list entry is removed.
        pigeon.getFlexObjectFactory().saveContent(id, jRoom.toString());
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(posKey);
        getRoomList(hotelId).delete(sobj);

        // The hotel id, not the room id, is queued for indexing.
        addIndexingQue(hotelId);
    }


    @Override
    public void updateHotelPos(String hotelId, String columnId, String merchantId, int pos) throws Exception {
        getLocker().Lock(hotelId);

        try {
            String newKey;
            JSONObject jHotel = getHotel(hotelId);
            if (jHotel == null) {
                // Returning here still releases the lock through the finally block.
                return;
            }
            // Two columns get pos plus the current second; every other column gets pos plus the
            // hotel's createTime in seconds in the reverted form, so within one pos, order is
            // decided by that time part. For example pos 100 with createTime 1500000000123 uses
            // dateTime 1500000000.
            if (!columnId.equals("c_h_m_104") && !columnId.equals("c_h_m_103")) {
                long dateTime = jHotel.optLong("createTime") / 1000;
                newKey = getPosKeyRevertTime(pos, dateTime);
            } else {
                long dateTime = System.currentTimeMillis() / 1000;
                newKey = getPosKey(pos, dateTime);
            }
            // The previous key is read before ObjectPosUtil is overwritten, because it is the only
            // way to find and delete the old list entry.
            String oldKey = ObjectPosUtil.getObjectKey(hotelId, columnId, merchantId);
            SortListObject newObj = new SortListObject();
            newObj.setKey(newKey);
            newObj.setObjid(hotelId);
            ObjectPosUtil.updatePos(hotelId, columnId, merchantId, newKey);
            ISortList list = getHotelList(columnId, merchantId);
            // A blank old key means the hotel was not yet in this list, so only the add happens.
            if (StringUtils.isNotBlank(oldKey)) {
                SortListObject oldObj = new SortListObject();
                oldObj.setKey(oldKey);
                oldObj.setObjid(hotelId);
                list.delete(oldObj);
            }
            list.add(newObj);
        } finally {
            getLocker().Unlock(hotelId);
        }
    }

    @Override
    public void updateRoomPos(String hotelId, String id, int pos) throws Exception {
        // Keeps the room's stored pos, its content and its room list entry in step: the old entry
        // is found by the old key, removed, and re-added under the new one.
        JSONObject jRoom = getRoom(id);
        if (jRoom == null) {
            return;
        }
        int oldPos = jRoom.optInt("pos");
        // An unchanged pos does nothing, which also skips needless delete and add calls on the
        // list.
        if (oldPos == pos) {
            return;
        }
        String oldPosKey = getPosKey(oldPos);
        String newPosKey = getPosKey(pos);
        jRoom.put("pos", String.valueOf(pos));
        pigeon.getFlexObjectFactory().saveContent(id, jRoom.toString());
        SortListObject oldSobj = new SortListObject();
        oldSobj.setObjid(id);
        oldSobj.setKey(oldPosKey);
        SortListObject newSobj = new SortListObject();
        newSobj.setObjid(id);
        newSobj.setKey(newPosKey);
        ISortList isList = getRoomList(hotelId);
        isList.delete(oldSobj);
        isList.add(newSobj);
    }

    @Override
    public ISortList getHotelList(String columnId, String merchantId) throws Exception {
        String listName = getHotelListName(columnId, merchantId);
        return pigeon.getListFactory().getList(listName, true);
    }

    public ISortList getNormalHotelList(String columnId, String merchantId) throws Exception {
        String listName = getNormalHotelListName(columnId, merchantId);
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public ISortList getRoomList(String objId) throws Exception {
        String listName = getRoomListName(objId);
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public int getHotelPos(String hotelId, String columnId, String merchantId) throws Exception {
        // Position comes from the record ObjectPosUtil keeps per hotel, column and merchant, not
        // from the list itself.
        return ObjectPosUtil.getObjectPos(hotelId, columnId, merchantId);
    }

    /**
     * Always uses position 100; failures are printed and swallowed so one list can't stop the rest
     * of a dispatch sequence.
     */
    public void addHotel2List(String hotelId, String columnId, String merchantId) {
        try {
            int pos = 100;
            updateHotelPos(hotelId, columnId, merchantId, pos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addHotel2NormalList(String hotelId, String columnId, String merchantId) {
        try {
            // Re-applies the hotel's current position to the main list first, which refreshes its
            // key there and in ObjectPosUtil.
            int pos = getHotelPos(hotelId, columnId, merchantId);
            updateHotelPos(hotelId, columnId, merchantId, pos);
            SortListObject sobj = new SortListObject();
            sobj.setObjid(hotelId);
            // The normal list entry uses the same key just recorded for the main list, so
            // deleteHotelFromList can remove both with one lookup.
            sobj.setKey(ObjectPosUtil.getObjectKey(hotelId, columnId, merchantId));
            getNormalHotelList(columnId, merchantId).add(sobj);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteHotelFromList(String hotelId, String columnId, String merchantId, boolean isVirtualColumn) {
        try {
            String listKey = ObjectPosUtil.getObjectKey(hotelId, columnId, merchantId);
            // A hotel with no recorded key was never placed in this column and merchant, so there
            // is nothing to delete.
            if (StringUtils.isBlank(listKey)) {
                return;
            }
            SortListObject sobj = new SortListObject();
            sobj.setObjid(hotelId);
            sobj.setKey(listKey);
            ISortList list = getHotelList(columnId, merchantId);

            list.delete(sobj);
            // Virtual columns only ever had a main list entry, so their normal list is left alone.
            if (!isVirtualColumn) {
                ISortList normalList = getNormalHotelList(columnId, merchantId);
                normalList.delete(sobj);
            }
            // Clearing the record last means a later addHotel2List sees no old key and won't try
            // to delete one.
            ObjectPosUtil.updatePos(hotelId, columnId, merchantId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the normal list entry; the main list entry and the recorded key stay, so the
     * hotel can later be re-added to the normal list with its existing key.
     */
    public void deleteHotelFromNormalList(String hotelId, String columnId, String merchantId) {
        try {
            String listKey = ObjectPosUtil.getObjectKey(hotelId, columnId, merchantId);
            if (StringUtils.isBlank(listKey)) {
                return;
            }
            SortListObject sobj = new SortListObject();
            sobj.setObjid(hotelId);
            sobj.setKey(listKey);
            ISortList normalList = getNormalHotelList(columnId, merchantId);
            normalList.delete(sobj);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 主要解决5位排序
     *
     * @param pos
     * @return
     */
    private String getPosKey(int pos) throws Exception {
        return CommonTools.getComparableString(pos, 5);
    }

    private String getPosKey(int pos, long dateTime) throws Exception {
        // Position key followed by a width-11 time key, so entries with equal pos are ordered by
        // the time part.
        return CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getComparableString(dateTime, 11);
    }

    private String getPosKeyRevertTime(int pos, long dateTime) throws Exception {
        return CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(dateTime, 11);
    }


    @Override
    public void addIndexingQue(String objId) throws Exception {
        // Queues the id for HotelIndexingTask; called after each hotel change so the index
        // reflects it.
        HotelIndexingTask.addTaskQueue(objId);
    }

    public void setDefaultHotelState(JSONObject jHotel) throws Exception {

        jHotel.put("certifyState", "0");
        jHotel.put("publishState", "Y");
        jHotel.put("enableState", "Y");
    }

    /**
     * The same id is placed in five lists: two under "head_merchant" (a fixed column and the
     * region) and three under the hotel's merchant (a fixed column, the region, and "c_h_m_104").
     */
    private void doInitHotelListDispatch(JSONObject jHotel) throws Exception {
        String hotelId = jHotel.optString("objId");
        String merchantId = jHotel.optString("merchantId");
        String regionId = jHotel.optString("regionId");
        addHotel2List(hotelId, "c_h_102", "head_merchant");
        addHotel2List(hotelId, regionId, "head_merchant");
        addHotel2List(hotelId, "c_h_m_102", merchantId);
        addHotel2List(hotelId, regionId, merchantId);
        addHotel2List(hotelId, "c_h_m_104", merchantId);
    }

    @Override
    public boolean updateHotelCertifyState(String hotelId, String toCertifyState, String userId) throws Exception {
        // Works on the head copy: the state field changes, updateHotel stores it as a new version,
        // and dispatch then acts on the changed object.
        JSONObject jHotel = getHotel(hotelId);
        if (jHotel == null) {
            return false;
        }
        jHotel.put("certifyState", toCertifyState);
        jHotel.put("lastCertifyUserId", userId);
        jHotel.put("lastCertifyTime", String.valueOf(System.currentTimeMillis()));
        // Since the head copy carries objId, the id check in updateHotel passes.
        updateHotel(hotelId, jHotel, userId);
        doHotelListDispatchByCertifyState(jHotel);
        addIndexingQue(hotelId);
        return true;
    }

    @Override
    public boolean updateHotelEnableState(String hotelId, String toEnableState, String userId) throws Exception {
        // Same flow as the certify change, but sets enableState; the change is still recorded in
        // the lastCertify fields.
        JSONObject jHotel = getHotel(hotelId);
        if (jHotel == null) {
            return false;
        }
        jHotel.put("enableState", toEnableState);
        jHotel.put("lastCertifyUserId", userId);
        jHotel.put("lastCertifyTime", String.valueOf(System.currentTimeMillis()));
        updateHotel(hotelId, jHotel, userId);
        doHotelListDispatchByEnableState(jHotel);
        addIndexingQue(hotelId);
        return true;
    }

    @Override
    public boolean updateHotelPublishState(String hotelId, String toPublishState, String userId) throws Exception {
        // Same flow again for publishState, also recorded in the lastCertify fields.
        JSONObject jHotel = getHotel(hotelId);
        if (jHotel == null) {
            return false;
        }
        jHotel.put("publishState", toPublishState);
        jHotel.put("lastCertifyUserId", userId);
        jHotel.put("lastCertifyTime", String.valueOf(System.currentTimeMillis()));
        updateHotel(hotelId, jHotel, userId);
        doHotelListDispatchByPublishState(jHotel);
        addIndexingQue(hotelId);
        return true;
    }

    private void doHotelListDispatchByCertifyState(JSONObject jHotel) throws Exception {
        String hotelId = jHotel.optString("objId");
        String merchantId = jHotel.optString("merchantId");
        String regionId = jHotel.optString("regionId");
        String certifyState = jHotel.optString("certifyState");
        // State "0" takes the hotel out of the two fixed-column normal lists and puts it in
        // "c_h_m_104"; the region normal lists are not touched here.
        if (certifyState.equals("0")) {
            deleteHotelFromNormalList(hotelId, "c_h_102", "head_merchant");
            addHotel2List(hotelId, "c_h_m_104", merchantId);
            deleteHotelFromNormalList(hotelId, "c_h_m_102", merchantId);
        } else if (certifyState.equals("1")) {
            boolean isCanBeShow = HotelUtil.isCanBeShow(jHotel);
            if (isCanBeShow) {
                addHotel2NormalList(hotelId, "c_h_102", "head_merchant");
                addHotel2NormalList(hotelId, regionId, "head_merchant");
                addHotel2NormalList(hotelId, "c_h_m_102", merchantId);
                addHotel2NormalList(hotelId, regionId, merchantId);
            }
            deleteHotelFromList(hotelId, "c_h_m_104", merchantId, true);
        } else if (certifyState.equals("2")) {
            deleteHotelFromNormalList(hotelId, "c_h_102", "head_merchant");
            deleteHotelFromNormalList(hotelId, "c_h_m_102", merchantId);
            deleteHotelFromList(hotelId, "c_h_m_104", merchantId, true);
        }
    }

    private void doHotelListDispatchByPublishState(JSONObject jHotel) throws Exception {
        String hotelId = jHotel.optString("objId");
        String merchantId = jHotel.optString("merchantId");
        String regionId = jHotel.optString("regionId");
        String publishState = jHotel.optString("publishState");
        // Publishing re-adds the hotel to the four normal lists only if HotelUtil.isCanBeShow
        // allows it; unpublishing removes it from all four without that check.
        if (publishState.equals("Y")) {
            boolean isCanBeShow = HotelUtil.isCanBeShow(jHotel);
            if (isCanBeShow) {
                addHotel2NormalList(hotelId, "c_h_102", "head_merchant");
                addHotel2NormalList(hotelId, regionId, "head_merchant");
                addHotel2NormalList(hotelId, "c_h_m_102", merchantId);
                addHotel2NormalList(hotelId, regionId, merchantId);
            }
        } else {
            deleteHotelFromNormalList(hotelId, "c_h_102", "head_merchant");
            deleteHotelFromNormalList(hotelId, regionId, "head_merchant");
            deleteHotelFromNormalList(hotelId, "c_h_m_102", merchantId);
            deleteHotelFromNormalList(hotelId, regionId, merchantId);
        }
    }

    private void doHotelListDispatchByEnableState(JSONObject jHotel) throws Exception {
        String hotelId = jHotel.optString("objId");
        String merchantId = jHotel.optString("merchantId");
        String regionId = jHotel.optString("regionId");
        String enableState = jHotel.optString("enableState");
        // Mirrors the publish dispatch: "Y" re-adds when showable, any other value removes the
        // hotel from all four normal lists.
        if (enableState.equals("Y")) {
            boolean isCanBeShow = HotelUtil.isCanBeShow(jHotel);
            if (isCanBeShow) {
                addHotel2NormalList(hotelId, "c_h_102", "head_merchant");
                addHotel2NormalList(hotelId, regionId, "head_merchant");
                addHotel2NormalList(hotelId, "c_h_m_102", merchantId);
                addHotel2NormalList(hotelId, regionId, merchantId);
            }
        } else {
            deleteHotelFromNormalList(hotelId, "c_h_102", "head_merchant");
            deleteHotelFromNormalList(hotelId, regionId, "head_merchant");
            deleteHotelFromNormalList(hotelId, "c_h_m_102", merchantId);
            deleteHotelFromNormalList(hotelId, regionId, merchantId);
        }
    }

    private void doHotelListDispatchByDeleteState(JSONObject jHotel) throws Exception {
        String hotelId = jHotel.optString("objId");
        String merchantId = jHotel.optString("merchantId");
        String regionId = jHotel.optString("regionId");
        boolean isDeleted = jHotel.optBoolean("isDeleted");
        // The main and normal lists of four columns are cleared, and "c_h_m_104" is passed as
        // virtual since the hotel was only ever placed in its main list.
        if (isDeleted) {
            deleteHotelFromList(hotelId, "c_h_102", "head_merchant", false);
            deleteHotelFromList(hotelId, regionId, "head_merchant", false);
            deleteHotelFromList(hotelId, "c_h_m_102", merchantId, false);
            deleteHotelFromList(hotelId, regionId, merchantId, false);
            deleteHotelFromList(hotelId, "c_h_m_104", merchantId, true);
        }


    }


    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        // An empty input returns an empty list at once, without reading the store.
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }
        // Ids are taken from the sort list entries and loaded as versioned hotel heads.
        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(objIds, keepNull);
    }

    @Override
    public List<JSONObject> getListDataNoVersion(List<SortListObject> sortList, boolean keepNull) throws Exception {
        // Same as getListData, but loads by raw id, as rooms are stored.
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }
        List<String> objIds = Util.getIds(sortList);
        return getListDataByIdsNoVersion(objIds, keepNull);
    }


    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        // Hotel heads are stored under id + "_hd", so each id gets that suffix before the batch
        // read.
        List<String> objIds = new Vector<String>();
        for (String objId : ids) {
            objIds.add(objId + "_" + "hd");
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                // With keepNull, blank entries become nulls so result positions match the input
                // ids; without it they are dropped and positions may shift.
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }
            result.add(new JSONObject(s));
        }
        return result;
    }

    @Override
    public List<JSONObject> getListDataByIdsNoVersion(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        // Ids are copied unchanged, since rooms and other plain content are stored under their raw
        // id.
        List<String> objIds = new Vector<String>();
        for (String objId : ids) {
            objIds.add(objId);
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }
            result.add(new JSONObject(s));
        }
        return result;
    }


    @Override
    public boolean checkout(String objId, String userId, String versionId) throws Exception {
        // Any blank argument returns false without calling the versioned store.
        if (StringUtils.isBlank(objId) || StringUtils.isBlank(userId) || StringUtils.isBlank(versionId)) {
            return false;
        }
        return versionObjectService.checkOut(objId, userId, versionId);
    }

    @Override
    public boolean checkin(String objId, String userId) throws Exception {
        return versionObjectService.checkin(objId, userId);
    }

    @Override
    public boolean isCheckedOut(String objId) throws Exception {
        // A blank id counts as not checked out.
        if (StringUtils.isBlank(objId)) {
            return false;
        }
        return versionObjectService.isCheckedOut(objId);
    }

    @Override
    public ISortList getAllVersions(String objId) throws Exception {
        // A blank id returns null instead of calling the versioned store.
        if (StringUtils.isBlank(objId)) {
            return null;
        }
        return versionObjectService.getAllVersions(objId);
    }


}

/*
 * Stores each info record as a versioned object, plus a separate no-version object that holds
 * certify and publish logs, and files record ids into sorted lists named by merchant and column.
 * addInfo assigns an id and sets default states from the certify type. It stores both objects,
 * adds the id to its column lists and passes the stored record to the list dispatcher. Edits go
 * through checkout, update and checkin on the versioned service, while updateInfo, updatePos and
 * add2ListByPos hold the pigeon lock keyed by the info id. Reads join the content stored under id
 * + "_hd" with the no-version content, and most write paths end by queuing the id for full-text
 * indexing.
 */
package net.taltevan.isone.modules.info.impl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import net.taltevan.discovery.search.client.query.SortField;
import net.taltevan.discovery.search.client.services.SearchResults;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.IsoneFulltextSearchEngine;
import net.taltevan.isone.lucene.search.info.InfoSearchArgs;
import net.taltevan.isone.lucene.task.InfoIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.common.ObjectPosUtil;
import net.taltevan.isone.modules.info.IInfoListDispatch;
import net.taltevan.isone.modules.info.IInfoService;
import net.taltevan.isone.modules.info.InfoUtil;
import net.taltevan.isone.modules.versionobject.INoVersionObjectService;
import net.taltevan.isone.modules.versionobject.IVersionedObjectService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalInfoService implements IInfoService {
    /**
     * Supplies the lock, the flex content store, the list factory and the id generator. It must be
     * set through setPigeon before any of those paths run.
     */
    IPigeonEngine pigeon;

    IVersionedObjectService versionObjectService;
    INoVersionObjectService noVersionObjectService;

    /**
     * addInfo checks this dispatcher for null, but deleteInfo, updateInfo and
     * noversionUpdateCertifyState call it directly, so those paths need it set.
     */
    IInfoListDispatch infoListDispatch;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * Each Lock taken through this locker is paired with an Unlock in a finally block, keyed by
     * the same info id.
     */
    public IResourceLock getLocker() {
        return pigeon.getLock();
    }

    public void setVersionObjectService(
            IVersionedObjectService versionObjectService) {
        this.versionObjectService = versionObjectService;
    }

    public void setNoVersionObjectService(
            INoVersionObjectService noVersionObjectService) {
        this.noVersionObjectService = noVersionObjectService;
    }

    public void setInfoListDispatch(IInfoListDispatch infoListDispatch) {
        this.infoListDispatch = infoListDispatch;
    }

    @Override
    public void addIndexingQue(String objId) throws Exception {
        // Only puts the id on InfoIndexingTask's queue. No index work happens inside this call.
        InfoIndexingTask.addTaskQueue(objId);
    }

    @Override
    public String addInfo(JSONObject jInfo, String userId, String columnId, String merchantId)
            throws Exception {
        // Both columnId and merchantId inside the JSON are required. If either is blank, the
        // method returns null before anything is stored, so callers must read null as rejection.
        String mainColumnId = jInfo.optString("columnId");
        String publishMerchantId = jInfo.optString("merchantId");
        if (StringUtils.isBlank(mainColumnId)
                || StringUtils.isBlank(publishMerchantId)) {
            return null;
        }

        // A caller-supplied id is kept. Otherwise getNewId makes one. The id is also copied into
        // "objId" on the stored JSON.
        String id = jInfo.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }
        jInfo.put("objId", id);

        // The certify type depends on the publishing merchant and the main column. setDefaultState
        // turns it into initial states, for example type "2" gives certifyState "0" and
        // publishState "0".
        String certifyType = InfoUtil.getCertifyType(publishMerchantId,
                mainColumnId);

        // Must run before the versioned object is stored, because it builds the no-version object
        // from the incoming JSON.
        JSONObject jNoVersionObject = setDefaultState(jInfo, certifyType);

        // Reads and removes "Info2ColumnIds_temp" before the object is stored below. The temporary
        // column ids therefore reach only the multi-column list and never the versioned content.
        add2MultiColumnList(id, jInfo);
        // One timestamp feeds both the create and last-modify fields, stored as strings of epoch
        // milliseconds.
        long currentTime = System.currentTimeMillis();
        jInfo.put("createUserId", userId);
        jInfo.put("createTime", String.valueOf(currentTime));

        jInfo.put("lastModifyUserId", userId);
        jInfo.put("lastModifyTime", String.valueOf(currentTime));

        // Passes false for the last argument, where saveInfoCheckOut passes true for the same
        // call.
        versionObjectService.addObject(jInfo, id, userId, false);

        noVersionObjectService.updateNoVersionObject(id, jNoVersionObject);

        // Reads the record back so the dispatcher gets the merged record with "noversion"
        // attached, rather than the raw input JSON.
        JSONObject headInfo = getInfo(id);

        // The main column list is keyed by the merchant from the JSON, but "c_info_10000" is keyed
        // by the caller's merchantId parameter. The two can differ.
        add2List(id, mainColumnId, publishMerchantId);

        add2List(id, "c_info_10000", merchantId);

        // When the caller is not "head_merchant", the record is also filed in both columns under
        // "head_merchant". merchantId must not be null here, or equals throws.
        if (!merchantId.equals("head_merchant")) {
            add2List(id, mainColumnId, "head_merchant");
            add2List(id, "c_info_10000", "head_merchant");
        }

        if (infoListDispatch != null) {
            infoListDispatch.doDispatchMultiColumnList(headInfo);
            infoListDispatch.reDoDispatchVirtualColumnList(headInfo);
        }

        addIndexingQue(id);

        return id;
    }

    @Override
    public String saveInfoCheckOut(JSONObject jInfo, String userId,
            String columnId, String merchantId) throws Exception {
        // A non-blank "objId" wins over "id". A new id is created only when both are blank.
        String id = jInfo.optString("id");
        String objId = jInfo.optString("objId");
        if (!StringUtils.isBlank(objId)) {
            id = objId;
        }
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }

        long currentTime = System.currentTimeMillis();
        // Create fields are rewritten on every save of a checked-out copy, not only the first one.
        jInfo.put("createUserId", userId);
        jInfo.put("createTime", String.valueOf(currentTime));

        jInfo.put("lastModifyUserId", userId);
        jInfo.put("lastModifyTime", String.valueOf(currentTime));

        versionObjectService.addObject(jInfo, id, userId, true);

        return id;
    }

    @Override
    public String saveInfoCheckIn(String id, String userId, String columnId,
            String merchantId) throws Exception {
        // Returns status strings instead of throwing: "none" when there is no checked-out copy,
        // "validate fail" when the copy's flag is false, otherwise the id.
        JSONObject jCheckOut = getCheckoutCopy(id);
        if (jCheckOut == null) {
            return "none";
        }

        // A missing "isValidateSuccess" counts as success, so only an explicit false blocks the
        // checkin.
        boolean isValidateSuccess = jCheckOut.optBoolean("isValidateSuccess",
                true);
        if (!isValidateSuccess) {
            return "validate fail";
        }

        versionObjectService.checkin(id, userId);

        addIndexingQue(id);
        return id;
    }

    @Override
    public void deleteInfo(String infoId, String userId) throws Exception {
        // Passes false so that an already deleted record is still found, and its list entries and
        // checked-out copy are removed again.
        JSONObject headInfo = getInfo(infoId, false);
        if (headInfo == null) {
            return;
        }

        versionObjectService.deleteCheckOutObject(infoId, userId);

        infoListDispatch.doRemoveFromAllListForDelete(headInfo);

        // The delete marker and the recycle entry are written only the first time. Repeated
        // deletes skip them, but they still clear lists and queue indexing.
        if (!InfoUtil.isDeleted(headInfo)) {
            JSONObject jDeleteInfo = new JSONObject();
            jDeleteInfo.put("isDeleted", true);
            jDeleteInfo.put("deleteUserId", userId);
            jDeleteInfo.put("deleteTime",
                    String.valueOf(System.currentTimeMillis()));

            noVersionObjectService.updateNoVersionObject(infoId, jDeleteInfo);
            IsoneModulesEngine.recycleService.add2RecycleList(infoId,
                    "head_merchant", "recycle_1002");
        }
        addIndexingQue(infoId);
    }

    @Override
    public void updateInfo(String infoId, JSONObject jInfo, String userId,
            String columnId, String merchantId) throws Exception {
        // The lock is taken before try, so only a successful Lock reaches the finally that
        // releases it.
        getLocker().Lock(infoId);
        try {

            // Updating requires an existing checkout. Otherwise the exception is thrown and the
            // lock is still released by finally.
            if (!versionObjectService.isCheckedOut(infoId)) {
                throw new Exception("not checked out.");
            }

            // Unlike addInfo, the certify type here comes from the method's columnId and
            // merchantId parameters, not from fields of the record.
            String certifyType = InfoUtil
                    .getCertifyType(merchantId, columnId);
            // Every update resets certification: certifyState becomes "0" for types "1" and "2"
            // and "1" for any other type, with "u_sys" as the certifying user.
            JSONObject certifyLog = noversionSetDefaultCertifyState(certifyType);

            jInfo.put("lastModifyUserId", userId);
            jInfo.put("lastModifyTime",
                    String.valueOf(System.currentTimeMillis()));

            versionObjectService.update(infoId, jInfo, userId);
            noVersionObjectService.updateNoVersionObject(infoId, "certifyLog",
                    certifyLog);

            // Types "0", "1" and "2" all end in checkin, which makes the update the current
            // version. Any other type leaves the copy checked out.
            if (certifyType.equals("0")) {
                checkin(infoId, userId);
            } else if (certifyType.equals("1")) {
                checkin(infoId, userId);
            } else if (certifyType.equals("2")) {
                JSONObject headInfo = versionObjectService.getHeadCopy(infoId);
                String certifyState = InfoUtil.getVersionCertifyState(headInfo);

                if (certifyState.equals("0")) {
                    checkin(infoId, userId);
                } else {
                    checkin(infoId, userId);
                }
            }

            // Read after checkin, so the virtual column dispatch sees the newly checked-in content
            // joined with the updated certify log.
            JSONObject headInfo = getInfo(infoId);

            infoListDispatch.reDoDispatchVirtualColumnList(headInfo);
            addIndexingQue(infoId);

        } finally {
            getLocker().Unlock(infoId);
        }
    }

    @Override
    public JSONObject getInfo(String id) throws Exception {
        return getInfo(id, true);
    }

    @Override
    public JSONObject getInfo(String infoId, boolean checkDeleteState)
            throws Exception {
        if (StringUtils.isBlank(infoId)) {
            return null;
        }
        // Both contents are fetched in one call. The code reads the results by position, so index
        // 0 is the "_hd" content and index 1 is the no-version content.
        List<String> ids = new ArrayList<String>();
        ids.add(infoId + "_" + "hd");
        ids.add(noVersionObjectService.getId(infoId));
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        String headContent = lists.get(0);
        String noversionContent = lists.get(1);
        // A blank main content means the record does not exist, whatever the no-version content
        // holds.
        if (StringUtils.isBlank(headContent)) {
            return null;
        }
        JSONObject headInfo = new JSONObject(headContent);
        if (StringUtils.isNotBlank(noversionContent)) {
            JSONObject noversion = new JSONObject(noversionContent);
            headInfo.put("noversion", noversion);
        }
        // With checkDeleteState false, deleted records are returned too, which deleteInfo relies
        // on.
        if (checkDeleteState) {
            boolean isDeleted = InfoUtil.isDeleted(headInfo);
            if (isDeleted) {
                return null;
            }
        }

        InfoUtil.setInfoTile(headInfo);

        return headInfo;
    }

    @Override
    public JSONObject getInfo(String id, String titleType, boolean keepNone)
            throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        // This variant reads through the versioned service and attaches no "noversion" block,
        // unlike the two-argument getInfo.
        JSONObject headInfo = versionObjectService.getHeadCopy(id);
        boolean isDeleted = InfoUtil.isDeleted(headInfo);
        if (isDeleted) {
            return null;
        }

        InfoUtil.setInfoTile(headInfo, titleType, keepNone);
        return headInfo;
    }

    @Override
    public JSONObject getInfo(String id, String versionId) throws Exception {
        // The version-specific reads do no blank-id or deleted check. They return whatever
        // getObject gives after setting its title.
        JSONObject version = versionObjectService.getObject(id, versionId);
        InfoUtil.setInfoTile(version);
        return version;
    }

    @Override
    public JSONObject getInfo(String id, String versionId, String titleType,
            boolean keepNone) throws Exception {
        JSONObject version = versionObjectService.getObject(id, versionId);
        InfoUtil.setInfoTile(version, titleType, keepNone);
        return version;
    }

    @Override
    public boolean checkout(String id, String userId, String versionId)
            throws Exception {
        // A blank id, user or version returns false without calling the versioned service.
        if (StringUtils.isBlank(id) || StringUtils.isBlank(userId)
                || StringUtils.isBlank(versionId)) {
            return false;
        }

        return versionObjectService.checkOut(id, userId, versionId);
    }

    @Override
    public boolean checkin(String id, String userId) throws Exception {
        return versionObjectService.checkin(id, userId);
    }

    @Override
    public boolean isCheckedOut(String objId) throws Exception {
        if (StringUtils.isBlank(objId)) {
            return false;
        }
        return versionObjectService.isCheckedOut(objId);
    }

    @Override
    public JSONObject getCheckoutCopy(String id) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        JSONObject jCheckeOut = versionObjectService.getCheckedOutCopy(id);
        // Returns the value from setInfoTile, while the titled variant below returns the copy it
        // modified.
        return InfoUtil.setInfoTile(jCheckeOut);
    }

    @Override
    public JSONObject getCheckoutCopy(String id, String titleType,
            boolean keepNone) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        JSONObject jCheckeOut = versionObjectService.getCheckedOutCopy(id);
        InfoUtil.setInfoTile(jCheckeOut, titleType, keepNone);
        return jCheckeOut;
    }

    // list begin
    public String getListName(String columnId, String merchantId)
            throws Exception {
        // For example, merchant "m1" and column "c2" give the list name "m1_c2_Infos".
        return merchantId + "_" + columnId + "_Infos";
    }

    public String getVirtualColumnListName(String infoId) throws Exception {
        return infoId + "_Info2VirtualColumns";
    }

    @Override
    public ISortList getVirtualColumnList(String infoId) throws Exception {
        String listName = getVirtualColumnListName(infoId);
        // Passes true and uses the list directly. The clear methods pass false instead and skip
        // work when the factory returns null.
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public void add2VirtualColumnList(String objId, String columnId) {
        try {
            // The column id is both key and object id, so each column appears once, sorted by its
            // id. Any exception is swallowed and the caller gets no signal.
            SortListObject sobj = new SortListObject();
            sobj.setObjid(columnId);
            sobj.setKey(columnId);
            getVirtualColumnList(objId).add(sobj);
        } catch (Exception e) {}
    }

    @Override
    public void clearVirtualColumnList(String infoId) throws Exception {
        String listName = getVirtualColumnListName(infoId);
        ISortList list = pigeon.getListFactory().getList(listName, false);
        if (list != null) {
            List<SortListObject> sobjList = list.getRange(0, -1);
            // Deletes entries one by one. The named list itself is not removed.
            for (SortListObject sobj : sobjList) {
                list.delete(sobj);
            }
        }
    }

    public String getMultiColumnListName(String infoId) throws Exception {
        return infoId + "_Info2Columns";
    }

    @Override
    public ISortList getMultiColumnList(String infoId) throws Exception {
        String listName = getMultiColumnListName(infoId);
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public void add2MultiColumnList(String infoId, String columnId) {
        try {
            SortListObject sobj = new SortListObject();
            sobj.setObjid(columnId);
            sobj.setKey(columnId);
            getMultiColumnList(infoId).add(sobj);
        } catch (Exception e) {}
    }

    @Override
    public void deleteFromMultiColumnList(String infoId, String columnId,
            String oriMerchantId) {
        try {
            // Must match the key and object id used by add2MultiColumnList for the delete to find
            // the entry.
            SortListObject sobj = new SortListObject();
            sobj.setObjid(columnId);
            sobj.setKey(columnId);
            getMultiColumnList(infoId).delete(sobj);

            // Main columns are filed under both the original merchant and "head_merchant" by
            // addInfo, so both lists are cleared. Platform custom columns are cleared only under
            // "head_merchant", and all others only under the original merchant.
            if (InfoUtil.isMainInfoColumnId(columnId)) {
                deleteFromList(infoId, columnId, oriMerchantId);
                deleteFromList(infoId, columnId, "head_merchant");
            } else if (InfoUtil.isPlatformCustomInfoColumnId(columnId)) {
                deleteFromList(infoId, columnId, "head_merchant");
            } else {
                deleteFromList(infoId, columnId, oriMerchantId);
            }
        } catch (Exception e) {}
    }

    @Override
    public void clearMultiColumnList(String objId) throws Exception {
        String listName = getMultiColumnListName(objId);
        ISortList list = pigeon.getListFactory().getList(listName, false);
        if (list != null) {
            // Reads the whole list by asking for a range as long as its current size, cast to int.
            List<SortListObject> sobjList = list.getRange(0,
                    (int) list.getSize());
            for (SortListObject sobj : sobjList) {
                list.delete(sobj);
            }
        }
    }

    private void add2MultiColumnList(String objId, JSONObject jInfo)
            throws Exception {
        String customColumnIds = jInfo.optString("Info2ColumnIds_temp");
        if (StringUtils.isNotBlank(customColumnIds)) {
            // For example, "c1,,c2" splits into "c1", "" and "c2". The blank entry is skipped, so
            // only c1 and c2 are added.
            String i2c[] = customColumnIds.split(",");
            for (int i = 0; i < i2c.length; i++) {
                if (StringUtils.isNotBlank(i2c[i])) {
                    add2MultiColumnList(objId, i2c[i]);
                }
            }
        }

        jInfo.remove("Info2ColumnIds_temp");
    }

    @Override
    public ISortList getList(String columnId, String merchantId)
            throws Exception {
        String listName = getListName(columnId, merchantId);
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public List<JSONObject> getNormalList(String columnId, String merchantId) throws Exception {
        return getNormalListByPage(columnId,merchantId,null,null);
    }

    @Override
    public List<JSONObject> getNormalListByPage(String columnId, String merchantId, Integer begin, Integer number)
            throws Exception {
        InfoSearchArgs searchArgs = new InfoSearchArgs();
        // The search covers only records marked publishable ("Y") in the given column path and
        // merchant.
        searchArgs.setCanPublish("Y");
        searchArgs.setPath(columnId);
        searchArgs.setMerchantId(merchantId);

        // Paging applies only when both begin and number are given. Otherwise the search starts at
        // 0 and asks for up to Integer.MAX_VALUE results.
        if(begin!=null && number!=null){
            searchArgs.setFromPath(begin);
            searchArgs.setFetchCount(number);
        }
        else {
            searchArgs.setFromPath(0);
            searchArgs.setFetchCount(Integer.MAX_VALUE);
        }

        // Sorts by this merchant and column's position key as a descending long, then by
        // createTime descending as a string.
        SortField f[] = new SortField[2];
        boolean reverse = true;
        String orderKey = InfoUtil.getSortPosKey(merchantId, columnId);
        f[0] = new SortField(orderKey, SortField.Type.LONG, reverse);
        f[1] = new SortField("createTime", SortField.Type.STRING_VAL, true);
        searchArgs.setSortFields(f);

        SearchResults searchResult = IsoneFulltextSearchEngine.searchServices.search(searchArgs);
        List<String> ids = searchResult.getLists();

        // keepNull is false, so ids whose stored content is blank are dropped and the result may
        // be shorter than ids.
        return getListDataByIds(ids,false);

    }


    @Override
    public void add2List(String objId, String columnId, String merchantId) {
        try {
            // Files the info at the position already recorded by ObjectPosUtil. Any failure is
            // printed and swallowed.
            int pos = getPos(objId, columnId, merchantId);
            add2ListByPos(objId, pos, columnId, merchantId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteFromList(String objId, String columnId, String merchantId)
            throws Exception {
        try {
            // The list entry can only be deleted by its exact key, so the recorded key is needed.
            // A blank key means the info is not in this list, and nothing happens.
            String listKey = ObjectPosUtil
                    .getObjectKey(objId, columnId, merchantId);
            if (StringUtils.isBlank(listKey)) {
                return;
            }
            SortListObject sobj = new SortListObject();
            sobj.setObjid(objId);
            sobj.setKey(listKey);

            ISortList list = getList(columnId, merchantId);
            list.delete(sobj);

            // Clears the recorded key with null, so a later updatePos will not try to delete the
            // old entry again.
            ObjectPosUtil.updatePos(objId, columnId, merchantId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updatePos(String infoId, int pos, String columnId,
            String merchantId) throws Exception {
        getLocker().Lock(infoId);
        try {
            JSONObject jInfo = getInfo(infoId);
            if (jInfo == null) {
                return;
            }

            // Built the same way add2ListByPos builds keys for non-virtual columns, from the
            // position and the record's "dateTime", so old and new keys have one format.
            String newKey = getPosKeyRevertTime(pos, jInfo.optLong("dateTime"));
            SortListObject newObj = new SortListObject();
            newObj.setKey(newKey);
            newObj.setObjid(infoId);

            String oldKey = ObjectPosUtil.getObjectKey(infoId, columnId,
                    merchantId);
            // The recorded key changes even when the early return below skips the list.
            // "c_info_10000" never takes that early return.
            ObjectPosUtil.updatePos(infoId, columnId, merchantId, newKey);
            // columns with children are only re-indexed, their list is left as is
            if (!columnId.equals("c_info_10000")) {
                boolean isExistChildren = IsoneBaseEngine.columnService
                        .isExistChildren(merchantId, columnId);
                if (isExistChildren) {
                    addIndexingQue(infoId);
                    return;
                }
            }

            ISortList list = getList(columnId, merchantId);

            // The old entry is removed only when a key was recorded. This keeps the info from
            // appearing twice under two keys.
            if (StringUtils.isNotBlank(oldKey)) {
                SortListObject oldObj = new SortListObject();
                oldObj.setKey(oldKey);
                oldObj.setObjid(infoId);
                list.delete(oldObj);
            }

            list.add(newObj);
            addIndexingQue(infoId);
        } finally {
            getLocker().Unlock(infoId);
        }
    }

    public void add2ListByPos(String infoId, int pos, String columnId,
            String merchantId) throws Exception {
        getLocker().Lock(infoId);
        try {
            JSONObject headInfo = getInfo(infoId);
            if (headInfo == null) {
                return;
            }
            String key;
            // Virtual columns key on the current time in normal order. Other columns key on the
            // record's "dateTime" in reverted order, so the two kinds sort time differently within
            // a position.
            if (InfoUtil.isVirtualColumn(columnId)) {
                key = getPosKey(pos, System.currentTimeMillis());
            } else {
                key = getPosKeyRevertTime(pos, headInfo.optLong("dateTime"));
            }

            ObjectPosUtil.updatePos(infoId, columnId, merchantId, key);

            ISortList list = getList(columnId, merchantId);
            SortListObject sobj = new SortListObject();
            sobj.setKey(key);
            sobj.setObjid(infoId);
            list.add(sobj);
        } finally {
            getLocker().Unlock(infoId);
        }
    }

    private String getPosKey(int pos, long dateTime) throws Exception {
        // The key joins the position and the time in whole seconds. For example, 1700000000123 ms
        // becomes 1700000000, so records in the same second differ only by position.
        return CommonTools.getComparableString(pos, 5) + "_"
                + CommonTools.getComparableString(dateTime / 1000L, 11);
    }

    private String getPosKeyRevertTime(int pos, long dateTime) throws Exception {
        // Same layout as getPosKey, but the time part uses the reverted comparable string.
        return CommonTools.getComparableString(pos, 5) + "_"
                + CommonTools.getRevertComparableString(dateTime / 1000L, 11);
    }

    // list end

    @Override
    public int getPos(String objId, String columnId, String merchantId)
            throws Exception {
        return ObjectPosUtil.getObjectPos(objId, columnId, merchantId);
    }

    // id begin
    public String getNewId() throws Exception {
        // Ids come from the generator's "article" sequence with "a_" in front. addInfo and
        // saveInfoCheckOut use this when no id is given.
        return "a_" + pigeon.getIdGenerator().getId("article");
    }

    // id end

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList,
            boolean keepNull) throws Exception {
        // An empty input returns a new empty list without touching the store. Otherwise the object
        // ids are taken from the sort entries in order.
        if (sortList.size() == 0) {
            return new ArrayList<JSONObject>();
        }
        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(objIds, keepNull);
    }

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList,
            String titleType, boolean keepInfoNull, boolean keepTitleNull)
            throws Exception {
        if (sortList.size() == 0) {
            return new ArrayList<JSONObject>();
        }
        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(objIds, titleType, keepInfoNull, keepTitleNull);
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids,
            boolean keepNull) throws Exception {
        // Reads contents and no-version objects in separate calls and pairs them by index i, so
        // both lists are expected in the order of ids.
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }

        List<String> objIds = new Vector<String>();
        for (String objId : ids) {
            objIds.add(objId + "_" + "hd");
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);
        List<JSONObject> noVersions = noVersionObjectService.getNoVersions(ids);
        for (int i = 0; i < lists.size(); i++) {
            String s = lists.get(i);
            // For example, with ids a, b and c where b is blank, keepNull false gives [a, c] and
            // keepNull true gives [a, null, c], which keeps positions aligned with ids.
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
            } else {
                JSONObject jInfo = new JSONObject(s);
                InfoUtil.setInfoTile(jInfo);
                JSONObject jNoversion = noVersions.get(i);
                if (jNoversion != null) {
                    jInfo.put("noversion", jNoversion);
                }
                result.add(jInfo);
            }
        }
        return result;
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, String titleType,
            boolean keepInfoNull, boolean keepTitleNull) throws Exception {
        // This titled variant attaches no "noversion" block. Its flags separately control missing
        // records (keepInfoNull) and missing titles (keepTitleNull).
        List<JSONObject> result = new ArrayList<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }

        List<String> objIds = new ArrayList<String>();
        for (String objId : ids) {
            objIds.add(objId + "_" + "hd");
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepInfoNull) {
                    result.add(null);
                }
            } else {
                JSONObject jInfo = new JSONObject(s);
                InfoUtil.setInfoTile(jInfo, titleType, keepTitleNull);
                result.add(jInfo);
            }
        }
        return result;
    }

    @Override
    public List<JSONObject> getCheckoutOrHeadCopies(List<String> ids)
            throws Exception {
        if (ids.size() == 0) {
            return new Vector<JSONObject>();
        }

        List<JSONObject> result = new Vector<JSONObject>();
        List<JSONObject> list = versionObjectService
                .getCheckoutOrHeadCopies(ids);
        // Null copies are skipped, so the result can be shorter than ids and lose alignment with
        // them.
        for (JSONObject jInfo : list) {
            if (jInfo == null) {
                continue;
            }
            InfoUtil.setInfoTile(jInfo);
            result.add(jInfo);
        }
        return result;
    }

    @Override
    public List<JSONObject> getCheckoutOrHeadCopies(List<String> ids,
            String titleType, boolean keepTitleNull) throws Exception {
        if (ids.size() == 0) {
            return new Vector<JSONObject>();
        }
        List<JSONObject> list = versionObjectService
                .getCheckoutOrHeadCopies(ids);
        // Unlike the untitled form, nulls are not filtered out and the service's own list is
        // returned.
        for (JSONObject jInfo : list) {
            InfoUtil.setInfoTile(jInfo, titleType, keepTitleNull);
        }
        return list;
    }

    @Override
    public void setNoVersions(List<String> ids, List<JSONObject> infoLists)
            throws Exception {
        // Pairs by index, so infoLists must line up with ids (for example, output of
        // getListDataByIds with keepNull true) and hold at least as many entries as the no-version
        // list.
        List<JSONObject> noVersions = noVersionObjectService.getNoVersions(ids);
        for (int i = 0; i < noVersions.size(); i++) {
            JSONObject jNoVersion = noVersions.get(i);
            if (jNoVersion != null) {
                JSONObject jInfo = infoLists.get(i);
                if (jInfo != null) {
                    jInfo.put("noversion", jNoVersion);
                }
            }
        }

    }

    @Override
    public ISortList getAllVersions(String infoId, String userId, String cid,
            String merchantId) throws Exception {
        // Only infoId is used. Versions come straight from the versioned service.
        return versionObjectService.getAllVersions(infoId);
    }

    // 记录Log
    private JSONObject noversionSetDefaultCertifyState(String certifyType)
            throws Exception {
        JSONObject certifyLog = new JSONObject();

        certifyLog.put("lastCertifyUserId", "u_sys");
        certifyLog.put("lastCertifyTime",
                String.valueOf(System.currentTimeMillis()));
        if (certifyType.equals("1")) {
            certifyLog.put("certifyState", "0");
        } else if (certifyType.equals("2")) {
            certifyLog.put("certifyState", "0");
        } else {
            certifyLog.put("certifyState", "1");
        }
        return certifyLog;
    }

    @Override
    public void noversionUpdateCertifyState(String infoId,
            JSONObject certifyObj, String userId) throws Exception {
        // Both keys must be present, since getString throws on a missing key. A requested state of
        // "0" returns without changing anything.
        String certifyState = certifyObj.getString("certifyState");
        String certifyReason = certifyObj.getString("certifyReason");
        if (certifyState.equals("0")) {
            return;
        }

        // Prefers the checked-out copy and falls back to the readable record. If neither exists,
        // for example a deleted record, nothing is written.
        JSONObject jInfo = getCheckoutCopy(infoId);
        if (jInfo == null) {
            jInfo = getInfo(infoId);
        }
        if (jInfo == null) {
            return;
        }

        JSONObject certifyLog = new JSONObject();
        certifyLog.put("certifyState", certifyState);
        certifyLog.put("certifyReason", certifyReason);
        certifyLog.put("lastCertifyUserId", userId);
        certifyLog.put("lastCertifyTime",
                String.valueOf(System.currentTimeMillis()));

        // The new log goes into the no-version object and into the copy's content. The copy is
        // saved under its own "id" field before the checkin that follows.
        noVersionObjectService.updateNoVersionObject(infoId, "certifyLog",
                certifyLog);
        jInfo.put("certifyLog", certifyLog);
        String id = jInfo.optString("id");
        pigeon.getFlexObjectFactory().saveContent(id, jInfo.toString());

        checkin(infoId, userId);

        jInfo = getInfo(infoId);
        infoListDispatch.reDoDispatchVirtualColumnList(jInfo);
        addIndexingQue(infoId);
    }

    @Override
    public void noversionUpdatePublishState(String infoId, String publishState,
            String userId) throws Exception {
        if (StringUtils.isBlank(infoId)) {
            return;
        }
        JSONObject jInfo = getInfo(infoId);
        // Updates the existing publish log, so time fields set by noversionUpdatePublishTime stay
        // in place.
        JSONObject publishLog = InfoUtil.getPublishLog(jInfo);
        if (publishLog == null) {
            publishLog = new JSONObject();
        }
        publishLog.put("publishState", publishState);
        publishLog.put("lastModifyPublishStateUserId", userId);
        publishLog.put("lastModifyPublishStateTime",
                String.valueOf(System.currentTimeMillis()));

        noVersionObjectService.updateNoVersionObject(infoId, "publishLog",
                publishLog);

        addIndexingQue(infoId);
    }

    @Override
    public void noversionUpdatePublishTime(String infoId,
            JSONObject publishLogInfo, String userId) throws Exception {
        if (StringUtils.isBlank(infoId)) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        JSONObject jInfo = getInfo(infoId);
        JSONObject publishLog = InfoUtil.getPublishLog(jInfo);
        if (publishLog == null) {
            publishLog = new JSONObject();
        }

        long beginPublishTime = 0l;
        long endPublishTime = 0l;
        // When forever is set, begin and end stay 0, so neither date queue entry below is added.
        // Earlier begin and end values in the log are not cleared.
        boolean isPublishForever = publishLogInfo.optBoolean("isPublishForever");
        publishLog.put("isPublishForever", isPublishForever);
        if (!isPublishForever) {
            beginPublishTime = publishLogInfo.optLong("beginPublishTime");
            endPublishTime = publishLogInfo.optLong("endPublishTime");
            publishLog.put("beginPublishTime",
                    String.valueOf(beginPublishTime));
            publishLog.put("endPublishTime", String.valueOf(endPublishTime));
        }

        publishLog.put("lastModifyPublishTimeUserId", userId);
        publishLog.put("lastModifyPublishTimeTime",
                String.valueOf(currentTime));
        noVersionObjectService.updateNoVersionObject(infoId, "publishLog",
                publishLog);

        // A begin time in the future queues the id in "InfoPublishQue" under that day's yyyyMMdd
        // string.
        if (beginPublishTime > 0l && beginPublishTime > currentTime) {
            String yyyymmdd = DateUtil.getStringDate(new Timestamp(
                    beginPublishTime), "yyyyMMdd");
            IsoneModulesEngine.dateQueueService.addQueue("InfoPublishQue",
                    yyyymmdd, infoId);
        }

        // An end time below the fixed upper bound queues the id for the following day. For
        // example, an end on the 31st of a month rolls to the 1st of the next month through
        // Calendar.add.
        if (endPublishTime > 0l && endPublishTime < 4102415999000l) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(endPublishTime);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            String yyyymmdd = DateUtil.getStringDate(calendar.getTime(),
                    "yyyyMMdd");
            IsoneModulesEngine.dateQueueService.addQueue("InfoPublishQue",
                    yyyymmdd, infoId);
        }

        addIndexingQue(infoId);
    }

    private JSONObject setDefaultState(JSONObject jInfo, String certifyType)
            throws Exception {
        // Starts from the caller's "noversion" content taken from jInfo and overwrites its
        // certifyLog and publishLog.
        JSONObject noversionObj = InfoUtil.getNoversion(jInfo);

        JSONObject certifyLog = new JSONObject();
        certifyLog.put("lastCertifyUserId", "u_sys");
        certifyLog.put("lastCertifyTime",
                String.valueOf(System.currentTimeMillis()));

        JSONObject publishLog = new JSONObject();

        // Type "0" gives certify 1 and publish 1, type "1" gives certify 0 and publish 1, and type
        // "2" gives certify 0 and publish 0. Any other type leaves publishLog empty and certifyLog
        // without a certifyState.
        if (certifyType.equals("0")) {
            certifyLog.put("certifyState", "1");
            publishLog.put("publishState", "1");

        } else if (certifyType.equals("1")) {
            certifyLog.put("certifyState", "0");
            publishLog.put("publishState", "1");
        } else if (certifyType.equals("2")) {
            certifyLog.put("certifyState", "0");
            publishLog.put("publishState", "0");
        }

        noversionObj.put("certifyLog", certifyLog);
        noversionObj.put("publishLog", publishLog);

        return noversionObj;
    }

    @Override
    public void move2Column(String objId, String userId, String toColumnId,
            String columnId, String merchantId) throws Exception {
    }

}

/*
 * Manages standard products across several stores. The versioned body and check-out/check-in go
 * through versionObjectService, deletion flags through noVersionObjectService, placement in pigeon
 * sorted lists per column and brand, and reindexing through the StandardProductIndexingTask queue.
 * Adding saves the object, records its name mapping, places it in three lists ("c_10000"/"all",
 * column/"all", column/brand) and queues indexing. Deleting undoes the list placement, flags the
 * product deleted and pushes it to the recycle list. Reads merge the head content stored under
 * "<id>_hd" with the no-version content. List entries are keyed by position plus reversed time,
 * and the previous key is tracked through ObjectPosUtil so re-adding replaces the old entry. All
 * three setters must be called before use.
 */
package net.taltevan.isone.modules.product.impl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.lucene.task.StandardProductIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneProductEngine;
import net.taltevan.isone.modules.common.ObjectPosUtil;
import net.taltevan.isone.modules.product.IStandardProductService;
import net.taltevan.isone.modules.product.tools.StandardProductValueUtil;
import net.taltevan.isone.modules.versionobject.INoVersionObjectService;
import net.taltevan.isone.modules.versionobject.IVersionedObjectService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalStandardProductService implements IStandardProductService {

    IPigeonEngine pigeon;
    IVersionedObjectService versionObjectService;
    INoVersionObjectService noVersionObjectService;

    /**
     * Needs pigeon to be set; every lock in this class is taken on the product id.
     */
    public IResourceLock getLocker() {
        return pigeon.getLock();
    }

    public void setVersionObjectService(IVersionedObjectService versionObjectService) {
        this.versionObjectService = versionObjectService;
    }

    public void setNoVersionObjectService(INoVersionObjectService noVersionObjectService) {
        this.noVersionObjectService = noVersionObjectService;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * 入标准产品库
     * 1.id为空时生成一个id.
     * 2.用versionObjectService来保存standardProduct
     * 3.对全上线列表、上线列表、品牌上线列表排序。
     * 4.对标准产品进行标准化编码。
     */
    public String addStandardProduct(JSONObject jStandardProduct, String userId, String columnId, String brandColumnId,
                                     String merchantId) throws Exception {


        // A caller-supplied id is reused; otherwise a new "sp_" id is generated.
        String id = jStandardProduct.optString("id");
        if (StringUtils.isBlank(id)) {
            id = this.getNewId();
        }

        String productName = StandardProductValueUtil.getProductName(jStandardProduct);

        // One timestamp in milliseconds fills both the create and the modify fields, stored as
        // strings.
        long currentTime = System.currentTimeMillis();

        jStandardProduct.put("createUserId", userId);
        jStandardProduct.put("createTime", String.valueOf(currentTime));

        jStandardProduct.put("lastModifyUserId", userId);
        jStandardProduct.put("lastModifyTime", String.valueOf(currentTime));

        this.versionObjectService.addObject(jStandardProduct, id, userId, false);

        //保存此标准产品id 到产品型号(本品牌的名称)的映射
        IsoneProductEngine.normalCode2StandardProductService.saveName2StandardProductId(merchantId, id, columnId, brandColumnId, productName);

        //排序
        add2List(id, "c_10000", "all");
        // add2List swallows its exceptions, so a failed placement does not stop indexing or the
        // return of the id.
        add2List(id, columnId, "all");
        add2List(id, columnId, brandColumnId);

        addIndexingQue(id);

        return id;
    }


    /**
     * 从标准产品库中删除
     * 1.从三个列表中删除
     * 2.删除检出的副本
     * 3.逻辑删除
     * 4.商家标准化编码中删除
     */
    public void deleteStandardProduct(String id, String userId, String columnId, String merchantId) throws Exception {

        // The false argument fetches the product even if it is already flagged deleted, so only a
        // missing head stops the delete.
        JSONObject jStandardProduct = getStandardProduct(id, false);
        if (jStandardProduct == null) {
            return;
        }

        // Column, brand and name are read from the stored product, not from the arguments, and
        // drive both the list removal and the name-mapping reset.
        String oriColumnId = StandardProductValueUtil.getColumnId(jStandardProduct);
        String oriBrandId = StandardProductValueUtil.getBrandId(jStandardProduct);
        String productName = StandardProductValueUtil.getProductName(jStandardProduct);


        //物理删除检出的副本
        this.versionObjectService.deleteCheckOutObject(id, userId);

        // Removes the product from the same three lists that addStandardProduct fills.
        deleteFromList(id, "c_10000", "all");
        deleteFromList(id, oriColumnId, "all");
        deleteFromList(id, oriColumnId, oriBrandId);

        //删除
        noversionUpdateDeleteState(id, true, userId);
        //从标准化编码表中删除无用的记录
        IsoneProductEngine.normalCode2StandardProductService.resetName2StandardProductId(merchantId, id, oriColumnId, oriBrandId, productName);

         /*推入回收站*/
        IsoneModulesEngine.recycleService.add2RecycleList(id, "head_merchant", "recycle_1008");

        // noversionUpdateDeleteState has already queued indexing, so the id is queued a second
        // time here.
        addIndexingQue(id);
    }

    public void noversionUpdateDeleteState(String objId, boolean isDeleted, String userId) throws Exception {

        // A blank id returns without any update or indexing.
        if (StringUtils.isBlank(objId)) {
            return;
        }

        // Writes the deleted flag, the user and the time in milliseconds as one no-version update.
        // Passing false writes isDeleted as false.
        JSONObject jDeleteInfo = new JSONObject();
        jDeleteInfo.put("isDeleted", isDeleted);
        jDeleteInfo.put("deleteUserId", userId);
        jDeleteInfo.put("deleteTime", String.valueOf(System.currentTimeMillis()));

        noVersionObjectService.updateNoVersionObject(objId, jDeleteInfo);
        addIndexingQue(objId);
    }


    /**
     * 更新已检出的标准产品, 更新后检入并加入索引队列。
     */
    public void updateStandardProduct(String id, JSONObject jStandardProduct, String userId) throws Exception {

        // The check-out test runs before the lock is taken; an object that is not checked out
        // throws without any change.
        if (!versionObjectService.isCheckedOut(id)) {
            throw new Exception("not checked out.");
        }

        this.getLocker().Lock(id);

        try {
            jStandardProduct.put("lastModifyUserId", userId);
            jStandardProduct.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));

            // The update happens before checkin, so the checked-in version carries the new modify
            // fields.
            this.versionObjectService.update(id, jStandardProduct, userId);
            this.checkin(id, userId);

            this.addIndexingQue(id);

        } finally {
            this.getLocker().Unlock(id);
        }
    }

    /**
     * The default hides products flagged deleted.
     */
    public JSONObject getStandardProduct(String id) throws Exception {
        return getStandardProduct(id, true);
    }

    public JSONObject getStandardProduct(String id, boolean checkDeletedState) throws Exception {

        if (StringUtils.isBlank(id)) {
            return null;
        }
        // Returns null, rather than failing, when the no-version service has not been set.
        if (noVersionObjectService == null) {
            return null;
        }

        // Results are read back by position: index 0 is the head content and index 1 is the
        // no-version content.
        List<String> ids = new ArrayList<String>();
        ids.add(id + "_" + "hd");
        ids.add(noVersionObjectService.getId(id));

        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        String s1 = lists.get(0);
        String s2 = lists.get(1);

        // A missing head returns null even when no-version content exists.
        if (StringUtils.isBlank(s1)) {
            return null;
        }
        JSONObject head = new JSONObject(s1);
        if (StringUtils.isNotBlank(s2)) {
            JSONObject noversion = new JSONObject(s2);
            // The no-version data is nested under "noversion", and the deleted test below runs on
            // this combined object.
            head.put("noversion", noversion);
        }

        boolean isDeleted = false;
        if (checkDeletedState) {
            isDeleted = StandardProductValueUtil.isDeleted(head);
            if (isDeleted) {
                return null;
            }
        }

        return head;
    }

    public JSONObject getStandardProduct(String productId, String versionId) throws Exception {

        JSONObject jStandardProduct;
        String ckoVersionId = productId + "_" + "cko";

        // For product "sp_5", a versionId of "cko" or "sp_5_cko" returns the checked-out copy, a
        // blank id or "head" returns the non-deleted head, and any other id returns that stored
        // version.
        if ("cko".equals(versionId) || ckoVersionId.equals(versionId)) {
            jStandardProduct = getCheckoutCopy(productId);
        } else if (StringUtils.isNotBlank(versionId) && !versionId.equals("head")) {

            jStandardProduct = versionObjectService.getObject(productId, versionId);

        } else {

            jStandardProduct = getStandardProduct(productId);
        }

        return jStandardProduct;
    }


    public boolean checkout(String id, String userId, String versionId) throws Exception {

        // Any blank argument returns false without calling the version service.
        if (StringUtils.isBlank(id) || StringUtils.isBlank(userId) || StringUtils.isBlank(versionId)) {
            return false;
        }

        return this.versionObjectService.checkOut(id, userId, versionId);
    }

    public boolean checkin(String id, String userId) throws Exception {
        return this.versionObjectService.checkin(id, userId);

    }


    public boolean isCheckedOut(String objId) throws Exception {
        if (StringUtils.isBlank(objId)) {
            return false;
        }
        return this.versionObjectService.isCheckedOut(objId);
    }


    public JSONObject getCheckoutCopy(String id) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return this.versionObjectService.getCheckedOutCopy(id);
    }

    public List<JSONObject> getCheckoutOrHeadCopies(List<String> ids) throws Exception {
        return this.versionObjectService.getCheckoutOrHeadCopies(ids);
    }

    /**
     * For example, columnId "c_12" with a blank brand gives "c_12_all_StandardProducts".
     */
    public String getListName(String columnId, String brandId) throws Exception {
        if (StringUtils.isBlank(brandId)) {
            brandId = "all";
        }
        String listName = columnId + "_" + brandId + "_StandardProducts";
        return listName;
    }

    public ISortList getList(String columnId, String brandId) throws Exception {
        String listName = getListName(columnId, brandId);

        ISortList sortList = pigeon.getListFactory().getList(listName, true);

        return sortList;
    }

    /**
     * Reads the recorded position and rewrites the list entry. Exceptions are printed and
     * swallowed, so callers continue.
     */
    public void add2List(String objId, String columnId, String brandId) {
        try {
            int pos = this.getPos(objId, columnId, brandId);
            updatePos(objId, pos, columnId, brandId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteFromList(String objId, String columnId, String brandId) throws Exception {

        // The lock is released in finally, including on the early return when no key is recorded.
        this.getLocker().Lock(objId);

        try {
            String listKey = ObjectPosUtil.getObjectKey(objId, columnId, brandId);
            // No recorded key means the object is not in that list, so nothing is deleted.
            if (StringUtils.isBlank(listKey)) {
                return;
            }

            SortListObject sobj = new SortListObject();
            sobj.setObjid(objId);
            sobj.setKey(listKey);

            ISortList list = getList(columnId, brandId);
            list.delete(sobj);

            // Clears the recorded key, so a later updatePos finds no old entry to remove.
            ObjectPosUtil.updatePos(objId, columnId, brandId, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.getLocker().Unlock(objId);
        }
    }


    public int getPos(String objId, String columnId, String brandId) throws Exception {
        return ObjectPosUtil.getObjectPos(objId, columnId, brandId);

    }

    public void updatePos(String objId, int pos, String columnId, String brandId) throws Exception {
        this.getLocker().Lock(objId);
        try {


            // A missing or deleted head leaves the list and the recorded key unchanged.
            JSONObject headProduct = getStandardProduct(objId);
            if (headProduct == null) {
                return;
            }

            // "dateTime" must hold a numeric string, or Long.valueOf throws. Dividing converts
            // milliseconds to seconds, for example 123456789000 to 123456789.
            long dateTime = Long.valueOf(headProduct.optString("dateTime"));
            dateTime = dateTime / 1000;
            String newKey = this.getPosKeyRevertTime(pos, dateTime);

            String oldKey = ObjectPosUtil.getObjectKey(objId, columnId, brandId);

            SortListObject newObj = new SortListObject();
            newObj.setKey(newKey);
            newObj.setObjid(objId);

            // The recorded key is updated before the child-column check, so it changes even when
            // the list itself is left alone.
            ObjectPosUtil.updatePos(objId, columnId, brandId, newKey);


            if (!columnId.equals("c_10000")) {
                boolean isExistChildren = IsoneBaseEngine.columnService.isExistChildren("head_merchant", columnId);
                if (isExistChildren) { // 当拥有子栏目时,不添加至对应的StandardProduct列表中,只对其索引.
                    addIndexingQue(objId);
                    return;
                }
            }

            ISortList list = getList(columnId, brandId);

            // The previous entry is deleted before the new one is added, so the object keeps a
            // single entry per list.
            if (StringUtils.isNotBlank(oldKey)) {
                SortListObject oldObj = new SortListObject();
                oldObj.setKey(oldKey);
                oldObj.setObjid(objId);

                list.delete(oldObj);
            }

            list.add(newObj);
        } finally {
            this.getLocker().Unlock(objId);
        }
    }

    private String getPosKeyRevertTime(int pos, long dateTime) throws Exception {
        // The position is padded to 5 characters and the reversed seconds value to 11, so keys
        // sort by position first and then by the reversed time.
        String key = CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(dateTime, 11);
        return key;
    }

    public String getNewId() throws Exception {
        // For example, a generated value "42" gives "sp_42".
        String id = "sp_" + pigeon.getIdGenerator().getId("StandardProduct");
        return id;
    }

    public ISortList getAllVersions(String productId, String userId, String columnId, String merchantId) throws Exception {

        // Only productId is used; userId, columnId and merchantId do not affect the result.
        ISortList sortList = versionObjectService.getAllVersions(productId);

        return sortList;
    }


    @Override
    public void addIndexingQue(String objId) throws Exception {
        StandardProductIndexingTask.addTaskQueue(objId);
    }
}

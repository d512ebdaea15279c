/*
 * Stores brands as JSON content in the pigeon engine and keeps a sorted list of brand ids per
 * column and merchant. A brand is saved under its id and registered in the name and code lookups.
 * It is placed in a list under a key built from its position and createTime, and ObjectPosUtil
 * remembers that key so the entry can later be deleted or replaced. Deletion is soft: the content
 * stays with an isDeleted flag, and getBrand treats it as absent. addBrand, updateBrand,
 * deleteBrand and updatePos queue the brand for search indexing.
 */
package net.taltevan.isone.modules.brand.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.PinYinUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.BrandIndexingTask;
import net.taltevan.isone.modules.IsoneProductEngine;
import net.taltevan.isone.modules.brand.IBrandService;
import net.taltevan.isone.modules.common.ObjectPosUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalBrandService implements IBrandService {

    /**
     * Injected through setPigeon. All storage, list, id and lock calls go through it, so it must
     * be set before any other method runs.
     */
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public IResourceLock getLock() {
        return pigeon.getLock();
    }

    /**
     * For example, columnId "c_1" and merchantId "m_2" give "c_1_m_2_brands".
     */
    private String getBrandListName(String columnId, String merchantId) {
        return columnId + "_" + merchantId + "_brands";
    }

    /**
     * Ids come from the generator's "Brand" sequence with a "brand_" prefix.
     */
    private String getNewId() throws Exception {
        return "brand_" + pigeon.getIdGenerator().getId("Brand");
    }

    @Override
    public ISortList getBrandList(String columnId, String merchantId) throws Exception {
        String listName = getBrandListName(columnId, merchantId);
        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * Falls back to an ancestor's list only when the column's own list is empty. The path is
     * walked from index 1, so its first entry is skipped. The own (empty) list is returned in
     * three cases: isInheritBrand is "false" on the column itself, isAllowInheritBrand is "false"
     * on an ancestor, or an ancestor with isInheritBrand "false" is reached after its own list was
     * checked. Otherwise the first ancestor with a non-empty list wins.
     */
    @Override
    public ISortList getExtendBrandList(String columnId, String merchantId) throws Exception
    {
        ISortList currentList = getBrandList(columnId, merchantId);
        if (currentList.getSize() == 0) {
            List<JSONObject> parents = IsoneBaseEngine.columnService.getColumnPath(columnId, "c_10000", false);
            if (parents == null) {
                return currentList;
            }
            JSONObject curColumn = IsoneBaseEngine.columnService.getColumn(columnId);
            String isInheritBrand = curColumn.optString("isInheritBrand");
            if (StringUtils.isNotBlank(isInheritBrand) && isInheritBrand.equals("false")) {
                return currentList;
            }
            for (int i=1;i<parents.size();i++) {
                JSONObject jColumn = parents.get(i);
                isInheritBrand = jColumn.optString("isInheritBrand");
                String isAllowInheritBrand = jColumn.optString("isAllowInheritBrand");
                if (StringUtils.isNotBlank(isAllowInheritBrand) && isAllowInheritBrand.equals("false")) {
                    return currentList;
                }
                ISortList parentList = getBrandList(jColumn.optString("id"), merchantId);
                if (parentList.getSize() > 0) {
                    return parentList;
                }
                if (StringUtils.isNotBlank(isInheritBrand) && isInheritBrand.equals("false")) {
                    return currentList;
                }
            }
        }
        return currentList;
    }

    /**
     * If the name is already mapped, the existing id is returned and nothing is saved. Content
     * must be saved before add2List, because add2ListByPos reads the brand back, skips it when
     * missing, and uses its createTime in the list key.
     */
    @Override
    public String addBrand(String columnId, String merchantId, String userId, JSONObject jBrand) throws Exception {
        String brandName = jBrand.optString("name");
        String brandCode = jBrand.optString("code");
        String id = IsoneProductEngine.normalCde2BrandService.getBrandIdByBrandName(brandName);
        if (StringUtils.isNotBlank(id)) {
            return id;
        }

        id = jBrand.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }
        jBrand.put("id", id);

        long createTime = System.currentTimeMillis();
        jBrand.put("createTime", String.valueOf(createTime));
        jBrand.put("createUserId", userId);
        jBrand.put("lastModifiedUserId", userId);
        jBrand.put("lastModifiedTime", String.valueOf(System.currentTimeMillis()));
        jBrand.put("merchantId", merchantId);
        jBrand.put("columnId", columnId);

        // The initial returned by PinYinUtil picks a sort column; for example, "A" gives
        // "c_brand_A". A blank initial leaves columnSortId unset.
        String initialABC = PinYinUtil.getUpperCaseInitialABC(brandName);
        if (StringUtils.isNotBlank(initialABC)) {
            jBrand.put("columnSortId", "c_brand_" + initialABC);
        }

        pigeon.getFlexObjectFactory().saveContent(id, jBrand.toString());

        IsoneProductEngine.normalCde2BrandService.saveBrandName2BrandId(id, brandName);
        // The code is registered under head_merchant whatever merchantId the brand is saved with.
        if (StringUtils.isNotBlank(brandCode)) {
            IsoneProductEngine.normalCde2BrandService.saveBrandCode2BrandId("head_merchant", id, brandCode);
        }

        add2List(id, columnId, merchantId);
        addIndexingQue(id);

        return id;
    }

    /**
     * The id argument must equal the id inside jBrand. Only the content and the indexing queue are
     * touched; name and code mappings and list entries stay as they were.
     */
    @Override
    public void updateBrand(String id, String userId, JSONObject jBrand) throws Exception {
        if (!id.equals(jBrand.optString("id"))) {
            throw new Exception("id not same");
        }

        jBrand.put("lastModifiedUserId", userId);
        jBrand.put("lastModifiedTime", String.valueOf(System.currentTimeMillis()));

        pigeon.getFlexObjectFactory().saveContent(id, jBrand.toString());
        addIndexingQue(id);
    }

    /**
     * Returns null both for missing content and for soft-deleted brands, so callers cannot tell
     * the two apart.
     */
    @Override
    public JSONObject getBrand(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            JSONObject jBrand = new JSONObject(s);
            boolean isDeleted = jBrand.optBoolean("isDeleted");
            if (isDeleted) {
                return null;
            } else {
                return jBrand;
            }
        }
        return null;
    }

    /**
     * A missing or already deleted brand is a no-op. The content is kept and marked with
     * isDeleted, deleteUserId and deleteTime. The name and code mappings for this id are then
     * reset.
     */
    @Override
    public void deleteBrand(String id, String columnId, String merchantId, String userId) throws Exception {
        JSONObject jBrand = getBrand(id);
        if (jBrand == null) {
            return;
        }

        jBrand.put("isDeleted", true);
        jBrand.put("deleteUserId", userId);
        jBrand.put("deleteTime", String.valueOf(System.currentTimeMillis()));

        pigeon.getFlexObjectFactory().saveContent(id, jBrand.toString());

        String brandName = jBrand.optString("name");
        String brandCode = jBrand.optString("code");
        IsoneProductEngine.normalCde2BrandService.resetBrandName2BrandId(id, brandName);
        if (StringUtils.isNotBlank(brandCode)) {
            IsoneProductEngine.normalCde2BrandService.resetBrandCode2BrandId("head_merchant", id, brandCode);
        }

        // The entry removed is the one under the given column.
        deleteFromList(id, columnId, merchantId);

        addIndexingQue(id);
    }

    /**
     * 将品牌添加到品牌队列中，需要定义排序值
     */
    public void add2List(String brandId, String columnId, String merchantId) {
        // Errors are printed and swallowed, so addBrand and bindColumnBrand carry on even if the
        // insert fails. The position is the one ObjectPosUtil holds for this brand, column and
        // merchant.
        try {
            int pos = getPos(brandId, columnId, merchantId);
            add2ListByPos(brandId, pos, columnId, merchantId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteFromList(String brandId, String columnId, String merchantId) throws Exception {
        // Errors are printed and rethrown. A blank key means the brand has no entry in this list.
        try {
            String listKey = ObjectPosUtil.getObjectKey(brandId, columnId, merchantId);
            if (StringUtils.isBlank(listKey)) {
                return;
            }

            // The list entry is rebuilt from the stored key and the brand id. After the delete,
            // the stored key is cleared with null.
            SortListObject sobj = new SortListObject();
            sobj.setObjid(brandId);
            sobj.setKey(listKey);
            ISortList list = getBrandList(columnId, merchantId);
            list.delete(sobj);

            ObjectPosUtil.updatePos(brandId, columnId, merchantId, null);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void add2ListByPos(String brandId, int pos, String columnId, String merchantId) throws Exception {
        // The per-brand lock covers the read, the key update and the insert. The finally block
        // releases it even on the early return for a missing brand.
        getLock().Lock(brandId);
        try {
            JSONObject jBrand = getBrand(brandId);
            if (jBrand == null) {
                return;
            }

            String key = getPosKey(pos, jBrand.optLong("createTime"));
            ObjectPosUtil.updatePos(brandId, columnId, merchantId, key);

            ISortList list = getBrandList(columnId, merchantId);
            SortListObject sobj = new SortListObject();
            sobj.setKey(key);
            sobj.setObjid(brandId);
            list.add(sobj);
        } finally {
            getLock().Unlock(brandId);
        }
    }

    private String getPosKey(int pos, long time) throws Exception {
        // Joins CommonTools' comparable form of pos (width 5) and its reverse comparable form of
        // createTime in seconds (width 11) with "_". For example, 1700000000123 ms becomes
        // 1700000000.
        return CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(time / 1000, 11);
    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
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
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }
        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(objIds, keepNull);
    }

    @Override
    public void bindColumnBrand(String brandId, String columnId, String merchantId) throws Exception {
        add2List(brandId, columnId, merchantId);
    }

    @Override
    public int getPos(String brandId, String columnId, String merchantId) throws Exception {
        return ObjectPosUtil.getObjectPos(brandId, columnId, merchantId);
    }

    /**
     * The old key must be read before ObjectPosUtil.updatePos overwrites it, because it is needed
     * afterwards to delete the previous list entry. With no old key, the new entry is only added.
     */
    @Override
    public void updatePos(String brandId, int pos, String columnId, String merchantId) throws Exception {
        getLock().Lock(brandId);
        try {
            JSONObject jBrand = getBrand(brandId);
            if (jBrand == null) {
                return;
            }
            String newKey = getPosKey(pos, jBrand.optLong("createTime"));
            SortListObject newObj = new SortListObject();
            newObj.setKey(newKey);
            newObj.setObjid(brandId);
            String oldKey = ObjectPosUtil.getObjectKey(brandId, columnId, merchantId);
            ObjectPosUtil.updatePos(brandId, columnId, merchantId, newKey);

            ISortList list = getBrandList(columnId, merchantId);
            if (StringUtils.isNotBlank(oldKey)) {
                SortListObject oldObj = new SortListObject();
                oldObj.setKey(oldKey);
                oldObj.setObjid(brandId);
                list.delete(oldObj);
            }
            list.add(newObj);
            addIndexingQue(brandId);
        } finally {
            getLock().Unlock(brandId);
        }
    }


    @Override
    public void removeBindColumnBrand(String brandId, String columnId, String merchantId) throws Exception {
        deleteFromList(brandId, columnId, merchantId);
    }

    /**
     * A blank columnId does nothing. For each column from getColumnPath with "rootcolumn", content
     * such as "c_1_ColumnAllBrandsCache1" is cleared by saving null; caches that are already blank
     * are skipped without a write.
     */
    @Override
    public void clearTheCache(String columnId) throws Exception {
        if (StringUtils.isBlank(columnId)) {
            return;
        }
        List<JSONObject> result = IsoneBaseEngine.columnService.getColumnPath(columnId, "rootcolumn", false);
        for (JSONObject jColumn : result) {
            String id = jColumn.optString("id");
            String cacheId = id+"_ColumnAllBrandsCache1";
            String s = pigeon.getFlexObjectFactory().getContent(cacheId);
            if (StringUtils.isBlank(s)) {
                continue;
            }
            pigeon.getFlexObjectFactory().saveContent(cacheId, null);
        }
    }

    @Override
    public void addIndexingQue(String objId) throws Exception {
        BrandIndexingTask.addTaskQueue(objId);
    }
}

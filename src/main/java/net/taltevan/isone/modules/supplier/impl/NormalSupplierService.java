/*
 * Stores each supplier as a JSON string in the pigeon flex-object store under its id, and keeps
 * one sort list of ids per column. Adding saves the content, adds a list entry and queues the id
 * for indexing. Deleting blanks the content, removes the list entry, unlinks the merchant's admins
 * and queues the id again, while updating only rewrites content and queues. Reads parse the stored
 * strings back into JSONObject. The pigeon engine must be set through setPigeon before any other
 * call.
 */
package net.taltevan.isone.modules.supplier.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.SupplierIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.supplier.ISupplierService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalSupplierService implements ISupplierService {
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }


    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public String addSupplier(JSONObject jSupplier) throws Exception {
        String id = jSupplier.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
            jSupplier.put("id", id);
        }
        // Every new supplier gets pos 100. pos is stored on the object because deleteSupplier
        // rebuilds the list key from it, and the key must match exactly for the delete to find the
        // entry.
        int pos = 100;
        jSupplier.put("pos", pos);

        // A non-zero createTime supplied by the caller is kept; otherwise the current time is
        // used. lastModifiedTime starts equal to it, and both are stored as strings.
        long currentTime = jSupplier.optLong("createTime");
        if (currentTime == 0) {
            currentTime = System.currentTimeMillis();
        }
        jSupplier.put("createTime", String.valueOf(currentTime));
        jSupplier.put("lastModifiedTime", String.valueOf(currentTime));
        pigeon.getFlexObjectFactory().saveContent(id, jSupplier.toString());
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(CommonTools.getRevertComparableString(pos, 10));
        // The list is chosen by the object's columnId, e.g. column c1 uses list c1_Suppliers.
        getList(jSupplier.optString("columnId")).add(sobj);

        addIndexingQue(id);

        return id;
    }

    @Override
    public void updateSupplier(JSONObject jSupplier) throws Exception {
        String id = jSupplier.optString("id");
        // Only ids carrying the supplier_ prefix from getNewId are saved; anything else returns
        // silently. The sort list is not touched, so a changed columnId or pos here leaves the
        // list entry where it was.
        if (StringUtils.isNotBlank(id)
                && id.startsWith("supplier_")) {

            jSupplier.put("lastModifiedTime", String.valueOf(System.currentTimeMillis()));

            pigeon.getFlexObjectFactory().saveContent(id, jSupplier.toString());


            addIndexingQue(id);

        }
    }

    @Override
    public void deleteSupplier(String supplierId) throws Exception {
        // A blank or unknown id makes the delete a no-op.
        JSONObject jSupplier = getSupplier(supplierId);
        if (jSupplier == null) {
            return;
        }
        // The content is overwritten with null rather than removed by a separate call.
        pigeon.getFlexObjectFactory().saveContent(supplierId, null);
        SortListObject sobj = new SortListObject();
        sobj.setObjid(jSupplier.optString("id"));
        sobj.setKey(CommonTools.getRevertComparableString(jSupplier.optLong("pos"), 10));
        getList(jSupplier.optString("columnId")).delete(sobj);

        //处理供应商账户
        String userId = "";
        List<JSONObject> users = IsoneModulesEngine.supplierAdminService.getAllAdminByMerchant(jSupplier.optString("merchantId"));
        for (JSONObject jUser : users) {
            // Each admin of the supplier's merchant is unlinked from this supplier and from the
            // merchant, and has its workspaceRangeSetId cleared. This happens only if the admin's
            // merchant list, read as range 0 to -1, is non-empty.
            ISortList iSortList = IsoneModulesEngine.supplierAdminService.getMerchantByAdmin(jUser.optString("id"));
            List<SortListObject> lst = iSortList.getRange(0, -1);
            if (lst.size() > 0) {
                IsoneModulesEngine.supplierAdminService.deleteAdminFromMerchant(supplierId, jUser.optString("id"));
                IsoneModulesEngine.merchantAdminService.deleteAdminFromMerchant(jSupplier.optString("merchantId"), jUser.optString("id"));

                jUser.remove("workspaceRangeSetId");
                IsoneModulesEngine.adminService.updateUser(jUser, jUser.optString("id"));
            }

        }

        addIndexingQue(supplierId);


    }

    @Override
    public JSONObject getSupplier(String supplierId) throws Exception {
        if (StringUtils.isBlank(supplierId)) {
            return null;
        }
        String s = pigeon.getFlexObjectFactory().getContent(supplierId);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        JSONObject jSupplier = new JSONObject(s);
        return jSupplier;
    }

    @Override
    public ISortList getList(String columnId) throws Exception {
        String listName = getListName(columnId);
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    public String getListName(String columnId) throws Exception {
        String listName = columnId + "_Suppliers";
        return listName;
    }

    @Override
    public void addIndexingQue(String objId) throws Exception {
        // Queueing failures are printed and swallowed, so a save that already happened is never
        // reported as failed.
        try {
            SupplierIndexingTask.addTaskQueue(objId);
        } catch (Exception e) {
            e.printStackTrace();
        }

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
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }
        // All contents are fetched in one call. With keepNull a blank content adds a null entry;
        // otherwise it is skipped.
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        JSONObject jObj = null;
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }
            jObj = new JSONObject(s);

            result.add(jObj);
        }
        return result;
    }

    @Override
    public String getNewId() throws Exception {
        // The supplier_ prefix is what updateSupplier checks before saving.
        String id = "supplier_" + pigeon.getIdGenerator().getId("supplier");
        return id;
    }


}

/*
 * Records product ids and error messages in pigeon sorted lists keyed by the current time in
 * milliseconds. recordProductLog adds an id to the "productLogList" and "productLogList_readOnly"
 * lists unless the list that productService returns for "productLogList" already holds it. The
 * four error-log methods share one pattern: generate a prefixed id, add an entry for it to their
 * own list, then save the raw error text as content under that id. The engine must be set through
 * setPigeon first.
 */
package net.taltevan.isone.modules.product.impl;

import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.product.IProductLogService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

public class NormalProductLogService implements IProductLogService {
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @SuppressWarnings("static-access")
    public void recordProductLog(String id) throws Exception {
        ISortList list = this.pigeon.getListFactory().getList("productLogList", true);
        ISortList list_readOnly = this.pigeon.getListFactory().getList("productLogList_readOnly", true);
        //查询系统数据
        ISortList sortList = IsoneModulesEngine.productService.getList("productLogList");
        // The whole list is read as one range from 0 to its size, cast to int, and scanned
        // linearly, so each call takes time in proportion to the list length.
        List<SortListObject> lt = sortList.getRange(0, (int) sortList.getSize());
        List<String> ids = Util.getIds(lt);
        for (int i = 0; i < ids.size(); i++) {
            String pid = ids.get(i);
            if (pid.equals(id)) {
                // A duplicate id adds nothing to either list.
                return;
            }
        }

        SortListObject sort = new SortListObject();
        // One entry object with the current millisecond key goes into both lists, so both get the
        // same key and id.
        sort.setKey(String.valueOf(System.currentTimeMillis()));
        sort.setObjid(id);
        list.add(sort);

        list_readOnly.add(sort);
    }


    public void saveProductButtJointErrorLog(String error) throws Exception {
        // The generated id, "productError_" plus the generator's next value for "productError", is
        // both the list entry and the content key, which links the list to the stored text.
        String id = this.getErrorNewId();
        ISortList list = this.pigeon.getListFactory().getList("productErrorLog", true);
        SortListObject sort = new SortListObject();
        sort.setKey(String.valueOf(System.currentTimeMillis()));
        sort.setObjid(id);
        // The list entry is written before the content, so if saving fails the list holds an id
        // with no stored text.
        list.add(sort);
        this.pigeon.getFlexObjectFactory().saveContent(id, error);
    }

    private String getErrorNewId() throws Exception {
        String id = "productError_" + this.pigeon.getIdGenerator().getId("productError");
        return id;
    }

    /**
     * Same steps as the product error log, with ids prefixed "skuInventory_" from the
     * "skuInventoryError" counter and entries in "skuInventoryErrorLog".
     */
    public void skuInventoryErrorLog(String error) throws Exception {
        String id = this.getSkuInventoryErrorNewId();
        ISortList list = this.pigeon.getListFactory().getList("skuInventoryErrorLog", true);
        SortListObject sort = new SortListObject();
        sort.setKey(String.valueOf(System.currentTimeMillis()));
        sort.setObjid(id);
        list.add(sort);
        this.pigeon.getFlexObjectFactory().saveContent(id, error);

    }

    private String getSkuInventoryErrorNewId() throws Exception {
        String id = "skuInventory_" + this.pigeon.getIdGenerator().getId("skuInventoryError");
        return id;
    }

    /**
     * Same steps with "lockLedger_" ids from the "lockLedgerError" counter and entries in the
     * "lockLedgerErrorLog" list.
     */
    public void lockLedgerErrorLog(String error) throws Exception {
        String id = this.getLockLedgerErrorErrorNewId();
        ISortList list = this.pigeon.getListFactory().getList("lockLedgerErrorLog", true);
        SortListObject sort = new SortListObject();
        sort.setKey(String.valueOf(System.currentTimeMillis()));
        sort.setObjid(id);
        list.add(sort);
        this.pigeon.getFlexObjectFactory().saveContent(id, error);
    }

    private String getLockLedgerErrorErrorNewId() throws Exception {
        String id = "lockLedger_" + this.pigeon.getIdGenerator().getId("lockLedgerError");
        return id;
    }

    /**
     * Same steps with "releaseLedger_" ids from the "releaseLedgerError" counter and entries in
     * the "releaseLedgerErrorLog" list.
     */
    public void releaseLedgerErrorLog(String error) throws Exception {
        String id = this.getReleaseLedgerErrorErrorNewId();
        ISortList list = this.pigeon.getListFactory().getList("releaseLedgerErrorLog", true);
        SortListObject sort = new SortListObject();
        sort.setKey(String.valueOf(System.currentTimeMillis()));
        sort.setObjid(id);
        list.add(sort);
        this.pigeon.getFlexObjectFactory().saveContent(id, error);
    }

    private String getReleaseLedgerErrorErrorNewId() throws Exception {
        String id = "releaseLedger_" + this.pigeon.getIdGenerator().getId("releaseLedgerError");
        return id;
    }

}

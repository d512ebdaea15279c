/*
 * Declares the storage and lookup of ERP stock-update queue entries as JSON objects. Entries are
 * saved and fetched by ID, and updates can be listed for an inventory queue ID.
 */
package net.taltevan.thirdinterface.taifu;

import net.taltevan.pigeon.list.ISortList;

import org.json.JSONObject;

/**
 * 第三方库存查询接口SERVICE.
 */
public interface IERPInventoryQueService {

    /**
     * ThirdUtils.addUpdateStockToERPReleaseFailure calls this with the alias code as queID and
     * ignores the returned boolean.
     */
    public boolean saveUpdateStockQue(String queID,JSONObject rollBack) throws Exception;

    public boolean saveObject(String id, JSONObject object) throws Exception;

    public ISortList getUpdateStockToERPList(String idventoryQueId) throws Exception;

    public JSONObject getUpDateStockObj(String id) throws Exception;

}

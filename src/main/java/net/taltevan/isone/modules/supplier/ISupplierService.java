/*
 * Declares supplier storage: create, update, delete and read supplier JSON objects, sorted id
 * lists per column, an indexing queue and id generation.
 */
package net.taltevan.isone.modules.supplier;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface ISupplierService {
    /**
     * 返回新supplierid
     *
     * @param jSupplier
     * @return
     * @throws Exception
     */
    String addSupplier(JSONObject jSupplier) throws Exception;

    void updateSupplier(JSONObject jSupplier) throws Exception;

    void deleteSupplier(String supplierId) throws Exception;

    JSONObject getSupplier(String supplierId) throws Exception;

    ISortList getList(String columnId) throws Exception;

    void addIndexingQue(String objId) throws Exception;

    /**
     * keepNull decides whether missing objects appear as null entries or are left out of the
     * result.
     */
    List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception;

    List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception;

    String getNewId() throws Exception;

}

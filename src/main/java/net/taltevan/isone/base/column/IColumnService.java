/*
 * Declares the operations of the column store that the rest of the program reaches through
 * IsoneBaseEngine.columnService: lookup by id, child listings (as ISortList, JSON objects or ids,
 * optionally filtered by column type), create, save and delete, mappings to third-party and ERP
 * ids, path queries, position updates, attribute templates, URLs and list data. Almost every
 * method can throw Exception.
 */
package net.taltevan.isone.base.column;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

public interface IColumnService {

    public void addIndexingQueue(String productId);

    /**
     * ColumnUtil treats a null return as "no such column"; its path climbs end on null.
     */
    public JSONObject getColumn(String id) throws Exception;

    public JSONObject getColumn(String id, boolean includeFake) throws Exception;

    public ISortList getChildren(String parentId) throws Exception;

    public ISortList getChildren(String parentId, String columnType) throws Exception;

    /**
     * ColumnUtil iterates the result and reads size() without a null check, so implementations are
     * expected to return a list, empty when there are no children.
     */
    public List<JSONObject> getAllColumnChildren(String parentId) throws Exception;

    public List<JSONObject> getAllColumnChildren(String parentId, String columnType) throws Exception;

    public String addToColumn(String columnId, JSONObject column) throws Exception;

    public void saveColumnByThirdCid(String thirdsourceName, String thirdcid, String columnId) throws Exception;

    public String getColumnByThirdCid(String thirdsourceName,String thirdcid) throws Exception;

    public void saveColumn(JSONObject column) throws Exception;

    public void deleteColumn(String columnId) throws Exception;



    public String getNewColumnId() throws Exception;

    /**
     * ColumnUtil calls this with "c_10000" and treats a null or empty result as no path.
     */
    public List getColumnPath(String columnId, String fromId) throws Exception;

    public String getColumnIdPath(String columnId, String fromId,String px) throws Exception;

    //判断一个是否是另一个的子或子孙
    public boolean contains(final String parentId, final String childId) throws Exception;

    public String getColumnNamePath(String columnId, String fromId, String px) throws Exception;

    public String getColumnNamePathWithoutFirst(String columnId, String fromId, String px) throws Exception;

    /**
     * reFlushCompleteColumnChildren passes "rootcolumn" with first=false and clears the cache of
     * every column returned.
     */
    public List getColumnPath(String columnId, String fromId, boolean first) throws Exception;

    public void updatePos(String columnId, int pos, String parentId) throws Exception;


    public void saveErpColumnId(String columnId, String erpSystem, String erpColumnId) throws Exception;

    public String getAttrTemplateId(String columnId) throws Exception;

    public String getColumnAttrTemplateId(String columnId) throws Exception;


    public String getColumnObjectRealUrl(String columnId) throws Exception;

    public String getColumnObjectPreviewUrl(String columnId) throws Exception;

    public List<JSONObject> getListDataByIds(List<String> products,boolean  includePreviewUrl)throws Exception;

    public List<JSONObject> getListData(List<SortListObject> coll, boolean  includePreviewUrl)
        throws Exception;

    public List<String> getAllColumnChildrens(String parentId) throws Exception;

    public List<String> getAllColumnChildrens(String parentId, String columnType) throws Exception;

    /**
     * The same arguments as contains. ColumnUtil does not call either method.
     */
    public boolean isExistChildren(final String parentId, final String childId) throws Exception;
}

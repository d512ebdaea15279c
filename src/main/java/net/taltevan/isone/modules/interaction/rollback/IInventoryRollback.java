package net.taltevan.isone.modules.interaction.rollback;

import java.util.List;

import net.taltevan.isone.modules.interaction.rollback.bean.InventoryRollbackListType;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONObject;

/**
 * Contract for storing rollback records and their list membership per merchant. Records are JSON
 * objects carrying at least id, merId and addTime once they are added.
 */
public interface IInventoryRollback {

       /**
     * 将回退对象添加至doing List
     * @param merId
     * @param jRollback
     * @return
     * @throws Exception
     */
    public boolean addRollbackObj2DoingList(String merId,JSONObject jRollback)throws Exception;
    /**
     * 将回退对象从doing List中删除
     * @param merId
     * @param jRollback
     * @return
     * @throws Exception
     */
    public boolean deleteRollbackObjFromDoingList(String merId,JSONObject jRollback)throws Exception;

    /**
     * 将回退对象添加至failure List
     * @param merId
     * @param jRollback
     * @return
     * @throws Exception
     */
    public boolean addRollbackObj2FailureList(String merId,JSONObject jRollback)throws Exception;
    /**
     * 将回退对象从failure List中删除
     * @param merId
     * @param jRollback
     * @return
     * @throws Exception
     */
    public boolean deleteRollbackObj2FailureList(String merId,JSONObject jRollback)throws Exception;
    /**
     * 添加回退对象
     * @param merId
     * @param jRollback
     * @return
     * @throws Exception
     */
    public boolean addRollbackObj(String merId,JSONObject jRollback )throws Exception;
    /**
     * 更新回退对象
     * @param rollbackId
     * @param jRollback
     * @return
     * @throws Exception
     */
    public boolean updateRollbackObj(String rollbackId,JSONObject jRollback )throws Exception;
    /**
     * 获取回退对象
     * @param rollbackId
     * @return
     * @throws Exception
     */
    public JSONObject getRollbackObj(String rollbackId)throws Exception;
    /**
     * 获取回退列表
     * @param merId
     * @param listType
     * @return
     * @throws Exception
     */
    public ISortList getRollbackList(String merId, InventoryRollbackListType listType)throws Exception;

    /**
     * 获取有回退信息的商家列表
     * @param listType
     * @return
     * @throws Exception
     */
    public ISortList getRollbackMerIdList(InventoryRollbackListType listType)throws Exception;

    /**
     * Loads the records referenced by the sort list entries, in entry order. With keepNull,
     * missing content yields a null element.
     */
    List<JSONObject> getListData(List<SortListObject> sortList,boolean keepNull)throws Exception;
    /**
     * Same as getListData, but takes the record ids directly.
     */
    List<JSONObject> getListDataByIds(List<String> ids,boolean keepNull)throws Exception;


}

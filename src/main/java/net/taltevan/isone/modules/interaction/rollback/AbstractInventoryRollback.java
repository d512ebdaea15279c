/*
 * Keeps inventory rollback records as JSON text in the pigeon engine's object store and indexes
 * them in per-merchant sorted lists. Each list entry pairs the record's addTime as key with its id
 * as object id. addRollbackObj stamps a new record, saves it, and then files it in the merchant's
 * all and doing lists and adds the merchant to the merchant-id lists. The add and delete helpers
 * move an already stamped record in or out of one list type. Subclasses decide which lists back
 * each name and how new ids are made.
 */
package net.taltevan.isone.modules.interaction.rollback;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.interaction.rollback.bean.InventoryRollbackListType;
import net.taltevan.isone.modules.interaction.rollback.bean.InventoryRollbackMerIdListType;
import net.taltevan.isone.modules.interaction.rollback.bean.RollbackListSuffix;
import net.taltevan.isone.modules.interaction.rollback.bean.RollbackObjSuffix;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public  abstract class AbstractInventoryRollback implements IInventoryRollback {

    /**
     * Storage engine behind every read, save, list and id call, so setPigeon must run before any
     * of them.
     */
    IPigeonEngine pigeon;

    public AbstractInventoryRollback() {

    }

    /**
     * Blank stored content gives null when keepNull is set and an empty JSONObject otherwise, so
     * callers without keepNull cannot tell a missing record from an empty one.
     */
    public JSONObject getObjectById(String objId,boolean keepNull)throws Exception{

        String content = pigeon.getFlexObjectFactory().getContent(objId);

        if (StringUtils.isBlank(content)){
            if(keepNull){
                return null;
            }
            return new JSONObject();
        }
        return new JSONObject(content);
    }

    /**
     * A null or empty object, or a blank id, returns false and writes nothing; otherwise the JSON
     * text is saved under objId and true is returned.
     */
    public boolean saveObject(String objId,JSONObject jObj)throws Exception{

        if(jObj == null || jObj.length() == 0){
            return Boolean.FALSE;
        }

        if(StringUtils.isBlank(objId)){
            return Boolean.FALSE;
        }

        pigeon.getFlexObjectFactory().saveContent(objId,jObj.toString());

        return Boolean.TRUE;
    }

    /**
     * A blank name returns null before the list factory is reached; addNew is passed through to
     * the factory unchanged.
     */
    public ISortList getISortList(String sortListName,boolean addNew)throws Exception{
        if(StringUtils.isBlank(sortListName)){
            return null;
        }
        return pigeon.getListFactory().getList(sortListName,addNew);
    }

    /**
     * A blank merId falls back to head_merchant, so records without a merchant share one id
     * series.
     */
    public String getNewRollbackObjId(String merId,RollbackObjSuffix ros)throws Exception{

        if(ros == null){
            return null;
        }
        if(StringUtils.isBlank(merId)){
            merId = "head_merchant";
        }

        StringBuffer sb = new StringBuffer();
        sb.append("_");
        sb.append(merId);
        sb.append(ros.name());
        // The generator is asked for a number keyed by the suffix string, so each merchant and
        // suffix pair has its own sequence.
        long newLongId = pigeon.getIdGenerator().getId(sb.toString());
        // Prepending the number gives ids such as 42_m1S for merId m1, a suffix named S and a
        // generated value of 42.
        sb.insert(0,newLongId);
        return sb.toString();
    }

    public String getRollbackListName(String merId,RollbackListSuffix rls,InventoryRollbackListType listType)throws Exception{
        if(rls == null){
            return null;
        }
        if(StringUtils.isBlank(merId)){
            merId = "head_merchant";
        }


        // Built as merchant, underscore, list type name, then suffix name, for example m1_
        // followed by both names; listType must not be null because its name is read without a
        // check.
        return merId + "_" + listType.name()+rls.name();
    }

    public ISortList getISortList(String merId,RollbackListSuffix rls,InventoryRollbackListType listType)throws Exception{

        String listName = getRollbackListName(merId,rls,listType);

        if(StringUtils.isBlank(listName)){
            return null;
        }

        // The list is requested with addNew set, so a rollback list name that has no list yet
        // still resolves.
        return getISortList(listName,Boolean.TRUE);
    }

    public List<JSONObject> getListData(List<SortListObject> sortList,boolean keepNull)throws Exception{
        if(sortList == null || sortList.size() == 0){
            return new Vector<JSONObject>();
        }
        List<String> objIds = new Vector<String>();
        // Object ids are collected in list order, so the returned records follow the sort-list
        // order.
        for(SortListObject sobj : sortList){
            String objId = sobj.getObjid();
            objIds.add(objId);
        }

        return getListDataByIds(objIds,keepNull);

    }

    public List<JSONObject> getListDataByIds(List<String> ids,boolean keepNull)throws Exception{
        List<JSONObject> result = new Vector<JSONObject>();
        if(ids == null || ids.size() == 0){
            return result;
        }

        // All contents are fetched in one call rather than one lookup per id.
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);

        for(String s : lists){
            // Blank content is dropped, or kept as a null entry when keepNull is set, which
            // preserves its position in the result.
            if(StringUtils.isBlank(s)){
                 if(keepNull){
                     result.add(null);
                 }
            }else{
                result.add(new JSONObject(s));
            }
        }
        return result;
    }

    public ISortList getRollbackMerIdList(InventoryRollbackListType listType, InventoryRollbackMerIdListType merIdListType)throws Exception{
        // The name is the two type names joined with no merchant part, so these lists are shared
        // across merchants.
        String merIdListName = listType.name()+merIdListType.name();
        return getISortList(merIdListName,Boolean.TRUE);
    }

    /**添加到指定类型的回退列表中**/
    private boolean addRollbackObj2List(String merId,JSONObject jRollback,InventoryRollbackListType listType)throws Exception{
        if(jRollback == null || jRollback.length() == 0){
            return Boolean.FALSE;
        }

        String sCurTime = InventoryRollbackUtils.getRollbackAddTime(jRollback);
        // A record with no addTime is stamped with the current millis, and the stamp is written
        // back into the record so a later delete with the same object builds the same key.
        if(StringUtils.isBlank(sCurTime)){
            sCurTime = String.valueOf(System.currentTimeMillis());
            InventoryRollbackUtils.setRollbackAddTime(jRollback,sCurTime);
        }
        String id = InventoryRollbackUtils.getRollbackId(jRollback);
        SortListObject sortListObject = new SortListObject();
        sortListObject.setKey(sCurTime);
        sortListObject.setObjid(id);

        ISortList sortList = getRollbackList(merId,listType);
        // An entry with the same id and time already present counts as success, which keeps
        // repeated adds from creating duplicates.
        if(sortList.isExists(id,sCurTime)){//已经存在对象
            return Boolean.TRUE;//默认操作成功
        }
        return sortList.add(sortListObject);

    }

    private boolean deleteRollbackObjFromList(String merId,JSONObject jRollback,InventoryRollbackListType listType)throws Exception{
        if(jRollback == null || jRollback.length() == 0){
            return Boolean.FALSE;
        }
        // The key is read from the record as stored and not regenerated, so only an entry added
        // with this same addTime can be matched.
        String sCurTime = InventoryRollbackUtils.getRollbackAddTime(jRollback);
        String id = InventoryRollbackUtils.getRollbackId(jRollback);
        SortListObject sortListObject = new SortListObject();
        sortListObject.setKey(sCurTime);
        sortListObject.setObjid(id);

        ISortList sortList = getRollbackList(merId,listType);
        if(sortList.isExists(id,sCurTime)){
            return sortList.delete(sortListObject);
        }

        return Boolean.FALSE;//不存在,默认删除失败
    }

    public boolean addRollbackObj(String merId,JSONObject jRollback)throws Exception{
        if(jRollback == null || jRollback.length() == 0){
            return Boolean.FALSE;
        }
        // The time is taken once and used both in the saved record and as the list key, so the two
        // always agree.
        String   sCurTime = String.valueOf(System.currentTimeMillis());
        String   id = getNewRollbackId(merId);
        // The caller's object is changed in place, so after the call it holds the new id, merId
        // and addTime.
        jRollback.put("id",id);
        jRollback.put("merId",merId);
        jRollback.put("addTime",sCurTime);
        boolean addResult = saveObject(id,jRollback);
        // List entries are written only after a successful save, so no list points at an unsaved
        // id.
        if(addResult){
            SortListObject  sortListObject = new SortListObject();
            sortListObject.setKey(sCurTime);
            sortListObject.setObjid(id);
            ISortList allSortList = getRollbackList(merId,InventoryRollbackListType.allList);
            allSortList.add(sortListObject);
            ISortList doingSortList = getRollbackList(merId,InventoryRollbackListType.doingList);
            doingSortList.add(sortListObject);//添加到未操作回退来列表
            // Merchant entries use merId as both key and object id, and the list's existence check
            // keeps each merchant at most once.
            SortListObject  merIdSortListObject = new SortListObject();
            merIdSortListObject.setKey(merId);
            merIdSortListObject.setObjid(merId);
            getRollbackMerIdList(InventoryRollbackListType.doingList).add(merIdSortListObject);
            getRollbackMerIdList(InventoryRollbackListType.allList).add(merIdSortListObject);
        }
        // Only the save result is returned; results from the list adds are not checked.
        return addResult;
    }

    public boolean updateRollbackObj(String rollbackId,JSONObject jRollback)throws Exception{

        if(jRollback == null || jRollback.length() == 0){
            return Boolean.FALSE;
        }
        // Only the stored content is replaced; list entries keep the key and id they were added
        // with.
        return saveObject(rollbackId,jRollback);
    }

    public JSONObject getRollbackObj(String rollbackId)throws Exception{

        if(StringUtils.isBlank(rollbackId)){
            return null;
        }
        // keepNull is off, so an id with no stored content returns an empty object, not null.
        return getObjectById(rollbackId,Boolean.FALSE);
    }
     //添加到列表中(未回退)
    public boolean addRollbackObj2DoingList(String merId,JSONObject jRollback)throws Exception{

        return  addRollbackObj2List(merId,jRollback,InventoryRollbackListType.doingList);
    }

    public boolean deleteRollbackObjFromDoingList(String merId,JSONObject jRollback)throws Exception{

        return deleteRollbackObjFromList(merId,jRollback,InventoryRollbackListType.doingList);
    }

    public boolean addRollbackObj2FailureList(String merId,JSONObject jRollback)throws Exception{

        return addRollbackObj2List(merId,jRollback,InventoryRollbackListType.failureList);

    }

    /**
     * Removes the record's entry from the failure list; a record not present there returns false.
     */
    public boolean deleteRollbackObj2FailureList(String merId,JSONObject jRollback)throws Exception{

        return deleteRollbackObjFromList(merId,jRollback,InventoryRollbackListType.failureList);
    }

    public boolean addRollbackObj2AllList(String merId,JSONObject jRollback)throws Exception{


        return  addRollbackObj2List(merId,jRollback,InventoryRollbackListType.allList);

    }

    /**
     * Subclasses map a merchant and list type to the backing sorted list used by every add and
     * delete above.
     */
    public abstract ISortList getRollbackList(String merId, InventoryRollbackListType listType)throws Exception;

    public abstract ISortList getRollbackMerIdList(InventoryRollbackListType listType)throws Exception;



    /**
     * The returned id becomes both the storage key and the list object id for a new record.
     */
    public abstract String getNewRollbackId(String merId)throws Exception;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }
}

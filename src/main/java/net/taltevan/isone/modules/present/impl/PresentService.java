/*
 * Stores each present as a JSON string in the pigeon flex-object store under its id. It also keeps
 * a SortListObject for the present in a list named from merchantId and columnId, keyed by the
 * creation time in whole seconds. Adding writes the list entry and then the content. Updating
 * keeps the creator, merchant, column and creation time from the stored copy and replaces the list
 * entry under the same key. Deleting removes the entry and saves null content. The key must be
 * rebuilt the same way each time, because delete is given the objid and key that add used.
 */
package net.taltevan.isone.modules.present.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.present.IPresentService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class PresentService implements IPresentService {

    /**
     * Supplies the id generator, list factory and content store; it must be set before any other
     * method is called.
     */
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public String getNewId() throws Exception {
        // Ids are "Present_" followed by the generator's next value for the "Present" sequence.
        String id = "Present_" + pigeon.getIdGenerator().getId("Present");
        return id;
    }

    public ISortList getAllList(String merchantId,String columnId)throws Exception{
        // The name joins both ids, so merchant m1 and column c2 give "PresentL_m1_c2". The
        // one-argument overload uses "PresentL_" plus the column only, which is a different list.
        String listName = "PresentL_" + merchantId + "_" + columnId;
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }
    public ISortList getAllList(String columnId)throws Exception{
        String listName = "PresentL_" + columnId;
        ISortList sortList = pigeon.getListFactory().getList(listName, true);
        return sortList;
    }

    @Override
    public List<SortListObject> getSortListObject(String merchantId,String columnId) throws Exception {
        ISortList slist = getAllList(merchantId,columnId);
        Long rowsCount = slist.getSize();
        List<SortListObject> lst = slist.getRange(0,rowsCount.intValue()); // FIXME 怎么进行size越界的判断？？

        return lst;
    }

    /**
     * 新增赠品，并加入赠品列表
     * @param presentJson 这里输入最全的信息
     * @return 赠品id
     * @throws Exception
     */
    public String addObject(JSONObject presentJson)throws Exception{
        // Reuses an id passed under "ID", or else generates one. The id is written back under
        // "id", the key that updateObject reads.
        String id = presentJson.optString("ID");
        String merchantId = presentJson.optString("merchantId");
        String columnId = presentJson.optString("columnId");
        if (StringUtils.isBlank(id)) id = getNewId();
        presentJson.put("id", id);
        long currentTime = System.currentTimeMillis();
        presentJson.put("createTime", String.valueOf(currentTime));
         //列表结构
        SortListObject sobj =  new SortListObject();
        sobj.setObjid(id);
        // The same currentTime is stored as createTime and used for the list key, so updates and
        // deletes can rebuild this key from the stored record.
        sobj.setKey(getPosKeyRevertCreateTime(currentTime));
        getAllList(merchantId,columnId).add(sobj);
         //值对象写入
        pigeon.getFlexObjectFactory().saveContent(id, presentJson.toString());
        return id;
    }

    public List<JSONObject> getListByIDS(List<String> Ids)throws Exception{
        List<JSONObject> result = new Vector<JSONObject>();

        if (Ids.size() == 0) return result;

        List<String> lists = pigeon.getFlexObjectFactory().getContents(Ids);
        for (String s : lists){
            result.add(new JSONObject(s));
        }
        return result;
    }

    /**
     *
     * @param ID 赠品id
     * @return 赠品对象，不存在时返回null
     */
    public JSONObject getObjectByID(String ID)throws Exception{
        // Returns null for a blank id as well as for an id whose stored content is missing or
        // blank.
        if ( StringUtils.isBlank(ID)) return null;
        String s = pigeon.getFlexObjectFactory().getContent(ID);
        if (StringUtils.isBlank(s)) {

            return null;
        }
        return new JSONObject(s);
    }

    public void updateObject(JSONObject presentJson,String userId)throws Exception{
        String presentID=presentJson.optString("id");

        if( StringUtils.isBlank(presentID)){
            throw new Exception("赠品不存在");
        }
        else {
            JSONObject presentJsonOld = getObjectByID(presentID);
            if (presentJsonOld == null) {
                throw new Exception("赠品不存在");
            }
            long currentTime = System.currentTimeMillis();
            String createUserID = presentJsonOld.optString("createUserId");
            long createTime = presentJsonOld.optLong("createTime");

            // Merchant, column and creation fields come from the stored copy and override whatever
            // the caller sent, so the record stays in the list it was added to.
            String merchantId = presentJsonOld.optString("merchantId");
            String columnId = presentJsonOld.optString("columnId");
            presentJson.put("createUserId",createUserID);
            presentJson.put("merchantId",merchantId);
            presentJson.put("columnId",columnId);
            presentJson.put("createTime",String.valueOf(createTime));
            presentJson.put("lastModifiedUserId",userId);
            presentJson.put("lastModifiedTime",String.valueOf(currentTime));

            pigeon.getFlexObjectFactory().saveContent(presentID, presentJson.toString());

            SortListObject sobj = new SortListObject();
            sobj.setObjid(presentID);
            sobj.setKey(getPosKeyRevertCreateTime(createTime));
            // The entry is removed and re-added with a key rebuilt from the stored createTime, so
            // it keeps the key it was given when it was added.
            getAllList(merchantId,columnId).delete(sobj);

            sobj = new SortListObject();
            sobj.setObjid(presentID);
            sobj.setKey(getPosKeyRevertCreateTime(createTime));
            getAllList(merchantId,columnId).add(sobj);

        }
    }

    public void deleteObject(String presentID)throws Exception{
        JSONObject presentJson = getObjectByID(presentID);
        if (presentJson == null){
            return ;
        }
        String occurTime = presentJson.optString("createTime");
        String merchantId = presentJson.optString("merchantId");
        String columnId =  presentJson.optString("columnId");
        SortListObject sobj = new SortListObject();
        sobj.setObjid(presentID);
        sobj.setKey(getPosKeyRevertCreateTime(Long.parseLong(occurTime)));
        getAllList(merchantId,columnId).delete(sobj);
        // The content is overwritten with null rather than removed.
        pigeon.getFlexObjectFactory().saveContent(presentID, null);

    }
    
    private String getPosKeyRevertCreateTime(long createTime) throws Exception {
        // Only whole seconds count: 5999 ms and 5000 ms both give 5, which is then passed with
        // width 11 to CommonTools.getRevertComparableString.
        long time = (createTime / 1000);
        String key = CommonTools.getRevertComparableString(time, 11);
        return key;
    }
}

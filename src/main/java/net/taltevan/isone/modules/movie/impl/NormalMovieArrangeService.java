/*
 * Manages arrangement records. Each is stored as JSON in the pigeon object store under a generated
 * id and is listed twice: in the owning merchant's column col_m_Movie_006 and in column
 * col_Movie_003 of head_merchant. List entry keys combine a position with the creation time and
 * are also recorded through ObjectPosUtil, so moves and removals can find the old entry. Creating,
 * deleting, updating, moving and changing the publish state each queue the id for
 * MovieArrangeIndexingTask. Deletion is logical: it writes a deleteLog that delete-checked reads
 * then hide, and the arrangement code mapping is updated on both add and delete.
 */
package net.taltevan.isone.modules.movie.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.MovieArrangeIndexingTask;
import net.taltevan.isone.modules.IsoneMovieEngine;
import net.taltevan.isone.modules.common.ObjectPosUtil;
import net.taltevan.isone.modules.movie.IMovieArrangeService;
import net.taltevan.isone.modules.movie.tools.ArrangeUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalMovieArrangeService implements IMovieArrangeService {
    IPigeonEngine pigeon;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * The lock comes from the engine on each call instead of being injected, so pigeon must be set
     * first.
     */
    public IResourceLock getLocker(){
        return this.pigeon.getLock();
    }

    /**
     * The id is generated, so every call creates a new record, and createTime and lastModifyTime
     * share one timestamp. The arrangement is put in both lists before the code mapping is saved.
     * arrangeCode is passed even when absent, because optString then gives an empty string.
     */
    public String addArrange(JSONObject jArrange, String merchantId, String userId)
            throws Exception {
        String id = getNewId();
        jArrange.put("id", id);
        long currentTime = System.currentTimeMillis();
        jArrange.put("createUserId", userId);
        jArrange.put("createTime", String.valueOf(currentTime));
        jArrange.put("lastModifyUserId", userId);
        jArrange.put("lastModifyTime", String.valueOf(currentTime));
        jArrange.put("publishState", "1");
        pigeon.getFlexObjectFactory().saveContent(id, jArrange.toString());
        add2ListByPos(id, getPos(id, "col_m_Movie_006", merchantId), "col_m_Movie_006", merchantId);//商户 
        add2ListByPos(id, getPos(id, "col_Movie_003", "head_merchant"), "col_Movie_003", "head_merchant");
        IsoneMovieEngine.code2CinemaService.saveArrangeCode2ArrangeId(merchantId, id, jArrange.optString("arrangeCode"));
        addIndexingQue(id);
        return id;
    }
    
    public void deleteArrange(String arrangeId, String userId)throws Exception{
    	// The delete-checked read turns a second delete of the same arrangement into a no-op.
    	JSONObject  jArrange = this.getArrange(arrangeId);
        if(null==jArrange){
        	return ;
        }
        String arrangeCode = jArrange.optString("arrangeCode");
        // merchantId comes from the stored record. A record without it gives an empty string, so
        // the merchant list searched is the one named for an empty merchant.
        String merchantId = jArrange.optString("merchantId");
        deleteFromList(arrangeId, "col_m_Movie_006", merchantId);
        deleteFromList(arrangeId, "col_Movie_003", "head_merchant");
        updateDeleteState(jArrange,true,userId);
        IsoneMovieEngine.code2CinemaService.resetArrangeCode2ArrangeId(merchantId, arrangeId, arrangeCode);
        addIndexingQue(arrangeId);
    }
    
    
    /**
     * Attaches a fresh deleteLog, replacing any earlier one, and saves the whole record; it does
     * not touch lists or the index queue itself.
     */
    public void updateDeleteState(JSONObject jArrange, boolean isDeleted,String userId)throws Exception{
        if (jArrange == null) {
            return;
        }
        String id = jArrange.optString("id");
        JSONObject jDeleteLog = new JSONObject();
        jDeleteLog.put("isDeleted",isDeleted);
        jDeleteLog.put("deleteUserId",userId);
        jDeleteLog.put("deleteTime",String.valueOf(System.currentTimeMillis()));
        jArrange.put("deleteLog",jDeleteLog);
        pigeon.getFlexObjectFactory().saveContent(id, jArrange.toString());
    }


    /**
     * Overwrites the whole stored record and queues reindexing. jArrange must not be null, since
     * optString is called on it directly, and list entries are not rekeyed.
     */
    public void updateArrange(JSONObject jArrange,String userId)
            throws Exception {
        String id = jArrange.optString("id");
        jArrange.put("lastModifyUserId", userId);
        jArrange.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        pigeon.getFlexObjectFactory().saveContent(id, jArrange.toString());
        addIndexingQue(id);
    }

    private String getPosKeyRevertTime(int pos,long dateTime)throws Exception{
        // Unlike the merchant movie key, the creation time stays in milliseconds; for example, pos
        // 2 and createTime 1700000000123 use 2 and 1700000000123.
        String key = CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(dateTime, 11);
        return key;
    }

    @Override
    public JSONObject getArrange(String arrangeId,boolean isCheckDeleteState) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(arrangeId);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        JSONObject jArrange = new JSONObject(s);
        if(true==isCheckDeleteState){
        	if(ArrangeUtil.isDelete(jArrange)){
        		return null;
        	}
        }
        return jArrange;
    }
    
    public JSONObject getArrange(String arrangeId) throws Exception {
        return this.getArrange(arrangeId,true);
    }

    /**
     * Parameters come column first, then merchant, which is the reverse of getList in the merchant
     * movie service.
     */
    public ISortList getList(String columnId, String merchantId) throws Exception {
        String listName = getListName(columnId, merchantId);
        return pigeon.getListFactory().getList(listName, true);
    }

    public void add2List(String arrangeId, String columnId, String merchantId) {
        try {
            int pos = getPos(arrangeId, columnId, merchantId);
            add2ListByPos(arrangeId, pos, columnId, merchantId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getPos(String arrangeId, String columnId, String merchantId)
            throws Exception {
        return ObjectPosUtil.getObjectPos(arrangeId, columnId, merchantId);
    }

    public void updatePos(String arrangeId, int pos, String columnId,
                          String merchantId) throws Exception {
        // The lock is released in finally, including on the early return for a missing or deleted
        // arrangement.
        getLocker().Lock(arrangeId);
        try {
            JSONObject jMovie = this.getArrange(arrangeId);
            if (jMovie == null) {
                return;
            }
            String newKey = getPosKeyRevertTime(pos,jMovie.optLong("createTime"));
            SortListObject newObj = new SortListObject();
            newObj.setKey(newKey);
            newObj.setObjid(arrangeId);
            // The old key must be read before ObjectPosUtil.updatePos overwrites it, or the old
            // entry would stay in the list beside the new one.
            String oldKey = ObjectPosUtil.getObjectKey(arrangeId, columnId,
                    merchantId);
            ObjectPosUtil.updatePos(arrangeId, columnId, merchantId, newKey);
            ISortList list = this.getList(columnId, merchantId);
            if (StringUtils.isNotBlank(oldKey)) {
                SortListObject oldObj = new SortListObject();
                oldObj.setKey(oldKey);
                oldObj.setObjid(arrangeId);
                list.delete(oldObj);
            }
            list.add(newObj);
            this.addIndexingQue(arrangeId);
        } finally {
            getLocker().Unlock(arrangeId);
        }
    }

    /**
     * Adds an entry without removing an earlier one and does not queue reindexing. A missing
     * createTime reads as 0 through optLong.
     */
    public void add2ListByPos(String arrangeId, int pos, String columnId,
                              String merchantId) throws Exception {
        getLocker().Lock(arrangeId);
        try {
            JSONObject jMovie = this.getArrange(arrangeId);
            if (jMovie == null) {
                return;
            }
            String key = getPosKeyRevertTime(pos,jMovie.optLong("createTime"));
            ObjectPosUtil.updatePos(arrangeId, columnId, merchantId, key);
            ISortList list = this.getList(columnId, merchantId);
            SortListObject sobj = new SortListObject();
            sobj.setKey(key);
            sobj.setObjid(arrangeId);
            list.add(sobj);
        } finally {
            getLocker().Unlock(arrangeId);
        }
    }

    /**
     * Declared to throw, but every exception inside is printed and swallowed, so deleteArrange
     * continues even if a list removal fails. A blank recorded key means there is no entry to
     * remove.
     */
    public void deleteFromList(String arrangeId, String columnId, String merchantId) throws Exception {
        try {
            String listKey = ObjectPosUtil.getObjectKey(arrangeId, columnId, merchantId);
            if (StringUtils.isBlank(listKey)) {
                return;
            }
            SortListObject sobj = new SortListObject();
            sobj.setObjid(arrangeId);
            sobj.setKey(listKey);
            ISortList list = this.getList(columnId, merchantId);
            list.delete(sobj);
            ObjectPosUtil.updatePos(arrangeId, columnId, merchantId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void updatePublishState(String objId, String publishState, String userId) throws Exception {
        // Uses the delete-checked read, so a missing or deleted arrangement is left unchanged and
        // not requeued.
        JSONObject jArrange = this.getArrange(objId);
        if(null==jArrange){
            return ;
        }
        jArrange.put("publishState",publishState);
        jArrange.put("lastModifyPublishStateUserId",userId) ;
        jArrange.put("lastModifyPublishStateTime",String.valueOf(System.currentTimeMillis())) ;
        pigeon.getFlexObjectFactory().saveContent(objId, jArrange.toString());
        this.addIndexingQue(objId);
    }

    @Override
    public void addIndexingQue(String objId) throws Exception {
         MovieArrangeIndexingTask.addTaskQueue(objId);
    }


    /**
     * Fetches contents for the ids that Util.getIds takes from the sort list entries. Blank
     * contents are kept as null only when keepNull is true, so each remaining slot keeps its
     * place; otherwise they are dropped.
     */
    public List<JSONObject> getListData(List<SortListObject> sortList,boolean keepNull) throws  Exception{
        List<JSONObject> result = new Vector<JSONObject>() ;
        if(sortList.size()==0){
            return result ;
        }
        List<String> objIds = Util.getIds(sortList) ;
        List<String> lists= pigeon.getFlexObjectFactory().getContents(objIds);
        for(String s:lists) {
            if(StringUtils.isBlank(s)){
                if(keepNull){
                    result.add(null) ;
                }
                continue ;
            }
            result.add(new JSONObject(s));
        }
        return result ;
    }

    public List<JSONObject> getListDataByIds(List<String> ids,boolean keepNull) throws  Exception{
        List<JSONObject> result = new Vector<JSONObject>() ;
        if(ids.size()==0){
            return result ;
        }
        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            if(StringUtils.isBlank(s)){
                if(keepNull){
                    result.add(null) ;
                }
                continue ;
            }
            result.add(new JSONObject(s));
        }
        return result ;
    }

    /**
     * Prefixes the generator's next "Arrange" id; for example, a generated 17 gives "arg_17".
     */
    public String getNewId() throws Exception {
        return "arg_" + pigeon.getIdGenerator().getId("Arrange");
    }

    /**
     * Example: column "col_Movie_003" and merchant "head_merchant" give
     * "col_Movie_003_head_merchant_Arranges".
     */
    public String getListName(String columnId, String merchantId) throws Exception {
        return columnId + "_" + merchantId + "_Arranges";
    }

}

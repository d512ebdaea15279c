/*
 * Stores merchant-specific movie records as JSON in the pigeon object store and keeps each one
 * placed in sort lists per merchant and column. A record's id joins the merchant and movie ids.
 * Its list entry key, built from a position and its creation time, is also recorded through
 * ObjectPosUtil, so later moves and removals can find the exact entry to delete. Adding or moving
 * an entry for one id runs under the injected locker. Deletion is logical: the record stays stored
 * with a deleteLog, leaves its list and is queued for reindexing, and reads hide deleted records
 * by default. A second family of recommendation lists orders entries by position alone.
 */
package net.taltevan.isone.modules.movie.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneMovieEngine;
import net.taltevan.isone.modules.common.ObjectPosUtil;
import net.taltevan.isone.modules.movie.IMerchantMovieService;
import net.taltevan.isone.modules.movie.tools.MerchantMovieUtil;
import net.taltevan.isone.modules.movie.tools.MerchantMovieValueUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalMerchantMovieService implements IMerchantMovieService {

    /**
     * Supplies the object store, the list factory and the lists themselves; it must be set before
     * any method here is called.
     */
    IPigeonEngine pigeon;
    /**
     * Per-id lock held while list entries are added or moved; it must be set before those calls.
     */
    IResourceLock locker;

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public void setLocker(IResourceLock locker) {
        this.locker = locker;
    }

    /**
     * Mutates and stores the given JSON under merchantId_movieId, so adding the same movie twice
     * for one merchant overwrites the earlier record, and every add starts with publishState "1".
     * The movie code mapping is written only for a non-blank movieCode, and it is given the
     * merchant movie id rather than the plain movieId.
     */
    public String addMMovie(String movieId, JSONObject jMMovie,
                            String merchantId, String columnId, String userId)
            throws Exception {
        String id = getMMovieId(merchantId, movieId);
        jMMovie.put("id", id);
        long currentTime = System.currentTimeMillis();
        jMMovie.put("createUserId", userId);
        jMMovie.put("createTime", String.valueOf(currentTime));
        jMMovie.put("publishState", "1");
        pigeon.getFlexObjectFactory().saveContent(id, jMMovie.toString());
        String movieCode = jMMovie.optString("movieCode");
        if (StringUtils.isNotBlank(movieCode)) {
            IsoneMovieEngine.code2MovieService.saveMovieCode2MovieId(merchantId, id, movieCode);
        }
        // Listing failures propagate, so the id is returned only once the movie is listed.
        add2ListByPos(id, getPos(id, columnId, merchantId), columnId, merchantId);
        return id;
    }

    public JSONObject getMMovie(String id) throws Exception {
    	return getMMovie(id,true);
    }
    
    /**
     * Blank or missing content gives null. With isCheckDeleteState true, a record that
     * MerchantMovieUtil reports as deleted also gives null; with false it is returned anyway,
     * which deleteMMovie relies on.
     */
    public JSONObject getMMovie(String id,boolean isCheckDeleteState) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        JSONObject jMMovie = new JSONObject(s);
        if(true==isCheckDeleteState){
        	if(MerchantMovieUtil.isDelete(jMMovie)){
        		return null;
        	}
        }
        return jMMovie;
    }

    @Override
    public JSONObject getMMovieByMovieId(String merchantId, String movieId) throws Exception {
        // Example: merchant "m1" and movie "42" read the record stored under "m1_42".
        String id = getMMovieId(merchantId, movieId);
        return getMMovie(id);
    }

    /**
     * Replaces the whole stored record with the given JSON, so any field absent from it is lost.
     * The id is read from the object itself, and list placement is left unchanged.
     */
    public void updateMMovie(JSONObject jMMovie, String userId)
            throws Exception {
        if (jMMovie == null) {
            return;
        }
        String id = jMMovie.optString("id");
        long currentTime = System.currentTimeMillis();
        jMMovie.put("lastModifyUserId", userId);
        jMMovie.put("lastModifyTime", String.valueOf(currentTime));
        pigeon.getFlexObjectFactory().saveContent(id, jMMovie.toString());
    }

    /**
     * 逻辑删除
     */
    public void deleteMMovie(String id, String userId) throws Exception {
        // Reads without the delete check, so a record already marked deleted is processed again
        // rather than skipped.
        JSONObject jMMovie = getMMovie(id,false);
        if (jMMovie == null) {
            return;
        }
        String columnId = MerchantMovieValueUtil.getColumnId(jMMovie);
        String merchantId = MerchantMovieValueUtil.getMerchantId(jMMovie);
        String movieId = MerchantMovieValueUtil.getMovieId(jMMovie);
        String movieCode = MerchantMovieValueUtil.getMovieCode(jMMovie);
        // The list entry is removed before the deleteLog is written. Removal errors are printed
        // and swallowed inside deleteFromList, so the delete still completes.
        deleteFromList(id, columnId, merchantId);
        if (StringUtils.isNotBlank(movieCode)) {
            IsoneMovieEngine.code2MovieService.resetMovieCode2MovieId(merchantId,movieId,movieCode);
        }
        updateDeleteState(jMMovie,true,userId);
        // Reindexing is queued on the shared movie service under the plain movieId, not the
        // merchant movie id.
        IsoneModulesEngine.movieService.addIndexingQue(movieId);
    }

    /**
     * Attaches a fresh deleteLog, replacing any earlier one, and saves the whole record. Passing
     * false records a restore but does not put the movie back into its list.
     */
    public void updateDeleteState(JSONObject jMMovie, boolean isDeleted,String userId)throws Exception{
        if (jMMovie == null) {
            return;
        }
        String id = jMMovie.optString("id");
        JSONObject jDeleteLog = new JSONObject();
        jDeleteLog.put("isDeleted",isDeleted);
        jDeleteLog.put("deleteUserId",userId);
        jDeleteLog.put("deleteTime",String.valueOf(System.currentTimeMillis()));
        jMMovie.put("deleteLog",jDeleteLog);
        pigeon.getFlexObjectFactory().saveContent(id, jMMovie.toString());
    }

	@Override
	public void updatePublishState(String id, String publishState, String userId) throws Exception {
		 // Uses the delete-checked read, so a missing or deleted movie is left unchanged and no
		 // error is raised.
		 JSONObject jMMovie = getMMovie(id);
		 if(null==jMMovie){
			 return;
		 }
		 jMMovie.put("publishState", publishState);
		 jMMovie.put("lastModifyPublishStateUserId", userId);
		 jMMovie.put("lastModifyPublishStateTime", String.valueOf(System.currentTimeMillis()));
	     pigeon.getFlexObjectFactory().saveContent(id, jMMovie.toString());
	}
    
    /**
     * Looks up the position recorded for this movie and list, then places the movie there. Any
     * failure is printed and swallowed, so callers cannot tell whether the movie was listed.
     */
    public void add2List(String objId, String columnId, String merchantId) {
        try {
            int pos = getPos(objId, columnId, merchantId);
            add2ListByPos(objId, pos, columnId, merchantId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteFromList(String objId, String columnId, String merchantId) {
        try {
            String listKey = ObjectPosUtil.getObjectKey(objId, columnId, merchantId);
            // A blank recorded key means the movie has no entry in this list, so there is nothing
            // to remove.
            if (StringUtils.isBlank(listKey)) {
                return;
            }
            SortListObject sobj = new SortListObject();
            sobj.setObjid(objId);
            sobj.setKey(listKey);
            ISortList list = this.getList(merchantId, columnId);
            list.delete(sobj);
            // Clearing the recorded key after the list delete stops a later updatePos from trying
            // to remove an entry that is already gone.
            ObjectPosUtil.updatePos(objId, columnId, merchantId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ISortList getList(String merchantId, String columnId) throws Exception {
        String listName = getListName(columnId, merchantId);
        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * Joins the position string, an underscore and the creation time, converted from milliseconds
     * to seconds, in reverted comparable form. For example, pos 3 with createTime 1700000000123
     * uses 3 and 1700000000. Entries that share a position are then ordered by that reverted time.
     */
    private String getPosKeyRevertTime(int pos, long dateTime) throws Exception {
        String key = CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(dateTime / 1000,
                11);
        return key;
    }

    /**
     * Position-only key for the recommendation list, so entries that share a position are not
     * separated by time.
     */
    private String getPosKey(int pos) throws Exception {
        return CommonTools.getComparableString(pos, 5);
    }

    public int getPos(String objId, String columnId, String merchantId)
            throws Exception {
        return ObjectPosUtil.getObjectPos(objId, columnId, merchantId);
    }

    public void updatePos(String id, int pos, String columnId,
                          String merchantId) throws Exception {
        // The lock is released in finally, including on the early return for a missing or deleted
        // movie.
        locker.Lock(id);
        try {
            JSONObject jMMovie = getMMovie(id);
            if (jMMovie == null) {
                return;
            }
            String newKey = getPosKeyRevertTime(pos, jMMovie.optLong("createTime"));
            SortListObject newObj = new SortListObject();
            newObj.setKey(newKey);
            newObj.setObjid(id);
            // The old key must be read before ObjectPosUtil.updatePos overwrites it. Otherwise the
            // old entry could not be found and would stay in the list beside the new one.
            String oldKey = ObjectPosUtil.getObjectKey(id, columnId,
                    merchantId);
            ObjectPosUtil.updatePos(id, columnId, merchantId, newKey);
            ISortList list = this.getList(merchantId, columnId);
            if (StringUtils.isNotBlank(oldKey)) {
                SortListObject oldObj = new SortListObject();
                oldObj.setKey(oldKey);
                oldObj.setObjid(id);
                list.delete(oldObj);
            }
            list.add(newObj);
        } finally {
            locker.Unlock(id);
        }
    }

    /**
     * Adds an entry without removing any earlier one, so a movie already in the list should be
     * moved with updatePos instead. A missing createTime reads as 0 through optLong.
     */
    public void add2ListByPos(String id, int pos, String columnId,
                              String merchantId) throws Exception {
        locker.Lock(id);
        try {
            JSONObject jMMovie = getMMovie(id);
            if (jMMovie == null) {
                return;
            }
            String key = getPosKeyRevertTime(pos, jMMovie.optLong("createTime"));
            ObjectPosUtil.updatePos(id, columnId, merchantId, key);
            ISortList list = this.getList(merchantId, columnId);
            SortListObject sobj = new SortListObject();
            sobj.setKey(key);
            sobj.setObjid(id);
            list.add(sobj);

        } finally {
            locker.Unlock(id);
        }
    }

    /**
     * An empty id list returns at once. Blank contents are either kept as null, which leaves each
     * result at the same index as its id, or dropped, which shifts later results. Records are
     * returned even if they are marked deleted.
     */
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull)
            throws Exception {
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
                continue;
            }
            result.add(new JSONObject(s));
        }
        return result;
    }

    public String getMMovieId(String merchantId, String movieId) throws Exception {
        return merchantId + "_" + movieId;
    }

    /**
     * Removes every occurrence of the merchant id plus an underscore; for example, merchant "m1"
     * and "m1_42" give "42".
     */
    public String getMovieId(String merchantId, String mMovieId) throws Exception {
        String key = merchantId + "_";
        return mMovieId.replace(key, "");
    }

    /**
     * Example: column "c1" and merchant "m1" give "m1_c1_MerMovies".
     */
    public String getListName(String columnId, String merchantId) throws Exception {
        return merchantId + "_" + columnId + "_MerMovies";
    }


    public String getCommendListName(String columnId, String merchantId) throws Exception {
        return merchantId + "_" + columnId + "_MerCommendMovies";
    }

    @Override
    public ISortList getCommendList(String merchantId, String columnId) throws Exception {
        String listName = getCommendListName(columnId, merchantId);
        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * Handles errors the same way as add2List, but places the entry in the recommendation list
     * with a position-only key.
     */
    @Override
    public void add2CommendList(String movieId, String columnId, String merchantId) {
        try {
            int pos = getPos(movieId, columnId, merchantId);
            add2CommendListByPos(movieId, pos, columnId, merchantId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteFromCommendList(String movieId, String columnId, String merchantId) {
        try {
            String listKey = ObjectPosUtil.getObjectKey(movieId, columnId, merchantId);
            if (StringUtils.isBlank(listKey)) {
                return;
            }
            SortListObject sobj = new SortListObject();
            sobj.setObjid(movieId);
            sobj.setKey(listKey);
            ISortList list = this.getCommendList(merchantId, columnId);
            list.delete(sobj);
            ObjectPosUtil.updatePos(movieId, columnId, merchantId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike add2ListByPos, no stored record is read, so any movieId can be listed, and no earlier
     * entry is removed.
     */
    public void add2CommendListByPos(String movieId, int pos, String columnId, String merchantId) throws Exception {
        locker.Lock(movieId);
        try {
            String key = getPosKey(pos);
            ObjectPosUtil.updatePos(movieId, columnId, merchantId, key);
            ISortList list = this.getCommendList(merchantId, columnId);
            SortListObject sobj = new SortListObject();
            sobj.setKey(key);
            sobj.setObjid(movieId);
            list.add(sobj);

        } finally {
            locker.Unlock(movieId);
        }
    }

    @Override
    public void updateCommendPos(String movieId, int pos, String columnId, String merchantId) throws Exception {
        locker.Lock(movieId);
        try {
            String newKey = getPosKey(pos);
            SortListObject newObj = new SortListObject();
            newObj.setKey(newKey);
            newObj.setObjid(movieId);
            String oldKey = ObjectPosUtil.getObjectKey(movieId, columnId,
                    merchantId);
            ObjectPosUtil.updatePos(movieId, columnId, merchantId, newKey);
            ISortList list = this.getCommendList(merchantId, columnId);
            if (StringUtils.isNotBlank(oldKey)) {
                SortListObject oldObj = new SortListObject();
                oldObj.setKey(oldKey);
                oldObj.setObjid(movieId);
                list.delete(oldObj);
            }
            list.add(newObj);
        } finally {
            locker.Unlock(movieId);
        }
    }


}

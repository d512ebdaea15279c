/*
 * Manages cinemas stored as JSON in the pigeon flex object store. Each cinema is listed in a
 * sorted list named for its merchant and column, and every new cinema also goes into the
 * "head_merchant"/"col_Movie_001" list. addCinema, deleteCinema, updateCinema, updatePos,
 * updatePublishState and addCinemaScore queue the id on CinemaIndexingTask after saving. Each
 * cinema's list key is recorded through ObjectPosUtil and changed together with the list in
 * add2ListByPos, updatePos and deleteFormList, while the pigeon lock serializes position and score
 * changes per cinema id. Price types, seat types, link maps and snacks are stored under fixed or
 * derived ids.
 */
package net.taltevan.isone.modules.movie.impl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.CinemaIndexingTask;
import net.taltevan.isone.modules.IsoneMovieEngine;
import net.taltevan.isone.modules.common.ObjectPosUtil;
import net.taltevan.isone.modules.movie.ICinemaService;
import net.taltevan.isone.modules.movie.tools.CinemaUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.resourcelock.IResourceLock;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalCinemaService implements ICinemaService {

    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /**
     * The lock comes from pigeon on each call, so setPigeon must run before any locking method.
     */
    public IResourceLock getLocker() {
        return pigeon.getLock();
    }

    /*
    重要 :
    1 key相关的index 与objectId相关的index 需要同步
    保存数据方面: 保存 objectId---保存对象数据  同时保存 key---objectId   对于编码转换 保存映射关系
    读取数据方面: key--objectId---数据

     */
    @Override
    public String addCinema(JSONObject jCinema, String userId, String merchantId, String columnId) throws Exception {
        // Ids are "cma_" plus the generator value; audit fields below overwrite caller values.
        String id = getNewId();
        jCinema.put("id", id);

        long currentTime = System.currentTimeMillis();
        jCinema.put("createUserId", userId);
        jCinema.put("createTime", String.valueOf(currentTime));
        jCinema.put("lastModifyUserId", userId);
        jCinema.put("lastModifyTime", String.valueOf(currentTime));

        // New cinemas start with publishState "1" plus the same author and time fields that
        // updatePublishState later rewrites; they are copied into jCinema key by key.
        JSONObject publishLog = new JSONObject();
        publishLog.put("publishState", "1");

        publishLog.put("lastModifyPublishStateUserId", userId);
        publishLog.put("lastModifyPublishStateTime", String.valueOf(System.currentTimeMillis()));
        for (String key : JSONObject.getNames(publishLog)) {
            jCinema.put(key, publishLog.get(key));
        }
        // Saved before listing, because add2ListByPos reads the cinema back with getCinema to get
        // createTime.
        pigeon.getFlexObjectFactory().saveContent(id, jCinema.toString());
        //保存cinemaCode2CinemaId的映射
        String cinemaCode = jCinema.optString("cinemaCode");
        if (StringUtils.isNotBlank(cinemaCode)) {
            IsoneMovieEngine.code2CinemaService.saveCinemaCode2CinemaId(merchantId, id, cinemaCode);
        }
        //维持排序列表
        add2List(id, merchantId, columnId);
        // Second listing in the shared head list, which deleteCinema also removes. add2List
        // rethrows, so a failure here skips the indexing below.
        add2List(id, "head_merchant", "col_Movie_001");
        // 同步索引
        addIndexingQue(id);
        return id;
    }

    @Override
    public void move2ShopColumns(String objId, String fromColumnId, String toColumnId, String merchantId) {
        try {
            //维持排序列表
            deleteFormList(objId, merchantId, fromColumnId);
            add2List(objId, merchantId, toColumnId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void move2RegionColumns(String objId, String fromColumnId, String toColumnId, String merchantId) {
        try {
            //维持排序列表
            deleteFormList(objId, merchantId, fromColumnId);
            add2List(objId, merchantId, toColumnId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void deleteCinema(String id, String merchantId, String columnId, String userId) throws Exception {
        // getCinema filters deleted cinemas, so a second delete returns here without changes.
        JSONObject jObj = getCinema(id);
        if (jObj == null) {
            return;
        }

        deleteFormList(id, merchantId, columnId);
        deleteFormList(id, "head_merchant", "col_Movie_001");
        // The object is kept with a deleteLog; getCinema then returns null, while getOrderCinema
        // still returns it.
        updateDeleteState(jObj, true, userId);
        //同步索引
        addIndexingQue(id);
    }

    public void updateDeleteState(JSONObject jCinema, boolean isDeleted, String userId) throws Exception {
        if (jCinema == null) {
            return;
        }
        String id = jCinema.optString("id");
        JSONObject jDeleteLog = new JSONObject();
        jDeleteLog.put("isDeleted", isDeleted);
        jDeleteLog.put("deleteUserId", userId);
        jDeleteLog.put("deleteTime", String.valueOf(System.currentTimeMillis()));

        jCinema.put("deleteLog", jDeleteLog);
        pigeon.getFlexObjectFactory().saveContent(id, jCinema.toString());
    }

    @Override
    public void updateCinema(JSONObject jCinema, String userId) throws Exception {
        String id = jCinema.optString("id");
        jCinema.put("lastModifyUserId", userId);
        jCinema.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));
        pigeon.getFlexObjectFactory().saveContent(id, jCinema.toString());
        //同步索引
        addIndexingQue(id);
    }

    @Override
    public void updatePos(String id, int pos, String columnId, String merchantId) throws Exception {
        getLocker().Lock(id);
        try {
            JSONObject jCinema = getCinema(id);
            if (jCinema == null) {
                return;
            }

            String newKey = getPosKeyRevertTime(pos, jCinema.optLong("createTime"));
            SortListObject newObj = new SortListObject();
            newObj.setKey(newKey);
            newObj.setObjid(id);

            String oldKey = ObjectPosUtil.getObjectKey(id, columnId, merchantId);
            ObjectPosUtil.updatePos(id, columnId, merchantId, newKey);

            ISortList list = getList(merchantId, columnId);
            if (StringUtils.isNotBlank(oldKey)) {
                SortListObject oldObj = new SortListObject();
                oldObj.setKey(oldKey);
                oldObj.setObjid(id);
                list.delete(oldObj);
            }
            list.add(newObj);
            //需同步索引
            addIndexingQue(id);
        } finally {
            getLocker().Unlock(id);
        }
    }

    public void add2ListByPos(String id, int pos, String columnId, String merchantId) throws Exception {
        // Writes only the new key and adds the entry; no earlier entry is removed here.
        getLocker().Lock(id);
        try {
            JSONObject jCinema = getCinema(id);
            if (jCinema == null) {
                return;
            }

            String key = getPosKeyRevertTime(pos, jCinema.optLong("createTime"));
            ObjectPosUtil.updatePos(id, columnId, merchantId, key);

            ISortList list = getList(merchantId, columnId);
            SortListObject sobj = new SortListObject();
            sobj.setKey(key);
            sobj.setObjid(id);
            list.add(sobj);
        } finally {
            getLocker().Unlock(id);
        }
    }


    private String getPosKey(int pos, long dateTime) throws Exception {
        return CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getComparableString(dateTime / 1000, 11);
    }

    private String getPosKeyRevertTime(int pos, long dateTime) throws Exception {
        // Same key layout as the room service: pos padded to 5, "_", createTime in seconds at
        // width 11.
        return CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(dateTime / 1000, 11);
    }

    @Override
    public int getPos(String objId, String columnId, String merchantId) throws Exception {
        return ObjectPosUtil.getObjectPos(objId, columnId, merchantId);
    }

    @Override
    public JSONObject getCinema(String id) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        JSONObject jCinema = new JSONObject(s);
        if (CinemaUtil.isDelete(jCinema)) {
            return null;
        }
        return jCinema;
    }

    //供订单使用，不过滤已删除的影院
    @Override
    public JSONObject getOrderCinema(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    @Override
    public ISortList getList(String merchantId, String columnId) throws Exception {
        String listName = getListName( merchantId, columnId);
        return pigeon.getListFactory().getList(listName, true);
    }
    @Override
    public String getListName(String merchantId,String columnId) throws Exception {
        // E.g. "m1" and "col2" give "m1_col2_Cinemas".
        return merchantId + "_" + columnId + "_Cinemas";
    }

    /**
     * Note the argument order (objId, merchantId, columnId), which differs from getPos and
     * updatePos. Errors are printed and passed on to the caller.
     */
    @Override
    public void add2List(String objId, String merchantId, String columnId) throws Exception {
        try {
            int pos = getPos(objId, columnId, merchantId);
            add2ListByPos(objId, pos, columnId, merchantId);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Errors are printed and swallowed, so deleteCinema and the move methods continue even if
     * removal fails.
     */
    public void deleteFormList(String objId, String merchantId, String columnId) throws Exception {
        try {
            String listKey = ObjectPosUtil.getObjectKey(objId, columnId, merchantId);
            if (StringUtils.isBlank(listKey)) {
                return;
            }
            SortListObject sobj = new SortListObject();
            sobj.setObjid(objId);
            sobj.setKey(listKey);

            ISortList list = getList(merchantId, columnId);
            list.delete(sobj);

            ObjectPosUtil.updatePos(objId, columnId, merchantId, null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String getNewId() throws Exception {
        return "cma_" + pigeon.getIdGenerator().getId("Cinema");
    }

    @Override
    public JSONObject getMoviePriceTypes() {
        try {
            String priceTypes = pigeon.getFlexObjectFactory().getContent("moviePriceTypes");
            if (StringUtils.isBlank(priceTypes)) {
                return new JSONObject();
            }
            return new JSONObject(priceTypes);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public JSONObject getSeatTypes() {
        try {
            String priceTypes = pigeon.getFlexObjectFactory().getContent("movieSeatTypes");
            if (StringUtils.isBlank(priceTypes)) {
                return new JSONObject();
            }
            return new JSONObject(priceTypes);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public void addCinemaScore(String id, String grade) throws Exception {
        getLocker().Lock(id);
        try {
        JSONObject jCinema = getCinema(id);
        if (jCinema == null) {
            return;
        }
        JSONObject jCommentLog = jCinema.optJSONObject("commentLog");
        long gradeLong = Long.parseLong(grade);
        if (jCommentLog == null) {
            jCommentLog = new JSONObject();
            jCommentLog.put("totalScore", String.valueOf(gradeLong + 5L));
            jCommentLog.put("totalCount", "2");
        } else {
            // Totals are stored as strings and read back with optLong.
            long totalScore = jCommentLog.optLong("totalScore");
            long totalCount = jCommentLog.optLong("totalCount");
            totalScore += gradeLong;
            totalCount++;
            jCommentLog.put("totalScore", String.valueOf(totalScore));
            jCommentLog.put("totalCount", String.valueOf(totalCount));
        }
        jCinema.put("commentLog", jCommentLog);
        // Saved through updateCinema with user "u_0", which also queues reindexing.
        updateCinema(jCinema, "u_0");
        } finally {
            getLocker().Unlock(id);
        }
    }

    @Override
    public JSONObject getCinemaLinkMap(String merchantId) throws Exception {
        // E.g. "m1" gives "m1_cinemaLinkMap"; when nothing is stored, an empty object comes back.
        String id = merchantId + "_cinemaLinkMap";
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return new JSONObject();
        }
        return new JSONObject(s);
    }

    @Override
    public void saveCinemaLinkMap(String merchantId, JSONObject jCinemaLinkMap) throws Exception {
        String id = merchantId + "_cinemaLinkMap";
        pigeon.getFlexObjectFactory().saveContent(id, jCinemaLinkMap.toString());
    }

    @Override
    public void updatePublishState(String objId, String publishState, String userId) throws Exception {
        // Deleted or missing cinemas are skipped, so their publish state cannot change.
        JSONObject jCinema = getCinema(objId);
        if (jCinema == null) {
            return;
        }
        jCinema.put("publishState", publishState);
        jCinema.put("lastModifyPublishStateUserId", userId);
        jCinema.put("lastModifyPublishStateTime", String.valueOf(System.currentTimeMillis()));
        pigeon.getFlexObjectFactory().saveContent(objId, jCinema.toString());
        addIndexingQue(objId);
    }

    @Override
    public JSONObject getSnacks(String cinemaId) throws Exception{
        // Snacks live under cinemaId + "_snacks"; nothing stored gives an empty object.
        String id = cinemaId + "_snacks";
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)){
            return new JSONObject(s);
        }
        return new JSONObject();
    }

    @Override
    public void saveSnacks(JSONObject jSnacks , String cinemaId) throws  Exception{
        String id = cinemaId + "_snacks";
        pigeon.getFlexObjectFactory().saveContent(id,jSnacks.toString());
    }

    /******同步索引******/
    @Override
    public void addIndexingQue(String objId) throws Exception {
        // Only enqueues the id; callers here call it after their save.
        CinemaIndexingTask.addTaskQueue(objId);
    }

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        if (sortList.size() == 0) {
            return result;
        }
        List<String> objIds = Util.getIds(sortList);
        List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);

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

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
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



}

/*
 * Stores each diy travel as a JSON object under its id and mirrors it into sorted lists named from
 * "DiyTravel", an optional column id and an optional user id. addDiyTravel validates the travel,
 * filters its text, saves it and adds its id to every list it belongs to. The audit, recommend and
 * publish methods change one field, resave through saveStoredTravel and move the id between lists.
 * deleteDiyTravel removes the id from the lists its stored fields point to. Every change queues
 * the id for DiyIndexingTask. List add and delete failures are printed and skipped, so one failing
 * list does not stop the others.
 */
package net.taltevan.isone.modules.diy.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.filter.KeyWordFilter;
import net.taltevan.isone.lucene.task.DiyIndexingTask;
import net.taltevan.isone.modules.diy.IDiyService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * diy DAO
 */
public class NormalDiyService implements IDiyService {

    /**
     * Storage engine injected through setPigeon; it must be set before any other call.
     */
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    @Override
    public String addDiyTravel(JSONObject jTravel) throws Exception {

        //初始化
        int pos = jTravel.optInt("pos");
        // An absent pos reads as 0 and is replaced below by 100.
        String id = jTravel.optString("id");
        int publish = jTravel.optInt("Publish");
        String userId = jTravel.optString("UserId");
        String columnId = jTravel.optString("ColumnId");
        String departureId = jTravel.optString("DepartureId");
        String destinationId = jTravel.optString("DestinationId");
        // Spend is stored multiplied by 100, e.g. 35 becomes 3500. updateDiyTravel scales it
        // again, which is why travels read back from the store are resaved through
        // saveStoredTravel instead.
        jTravel.put("Spend", jTravel.optInt("Spend") * 100);

        // UserId, ColumnId, DepartureId and DestinationId must be non-empty, and Publish must be 1
        // or 2. Any other input throws NullPointerException before anything is saved.
        if (userId.isEmpty() || columnId.isEmpty() || departureId.isEmpty() || destinationId.isEmpty() || publish < 1 || publish > 2) {
            throw new NullPointerException();
        }

        //生成id
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }
        jTravel.put("id", id);

        //设置排序
        if (pos == 0) {
            jTravel.put("pos", 100);
            pos = 100;
        }

        //过滤器
        KeyWordFilter filter = new KeyWordFilter();
        filter.setPigeon(pigeon);
        filter.initPattern();
        String fTag = filter.doFilter(jTravel.optString("Tag"));
        String fTitle = filter.doFilter(jTravel.optString("Title"));
        String fSynopsis = filter.doFilter(jTravel.optString("Synopsis"));
        jTravel.put("Tag", fTag);
        jTravel.put("Title", fTitle);
        jTravel.put("Synopsis", fSynopsis);


        pigeon.getFlexObjectFactory().saveContent(id, jTravel.toString());
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // deleteDiyTravel rebuilds this key from the stored pos to remove the entries. List names
        // follow getDiyList: for example, this.Departure with departure id "d1" gives
        // DiyTravel_Departure_d1, and this.unaudited gives DiyTravel_col_diy_root_003.
        sobj.setKey(CommonTools.getRevertComparableString(pos, 10));

        //所有栏目   所有人
        addDiyList(sobj);

        //所有栏目   个人
        addDiyList(sobj, null, userId);

        //栏目   所有人
        addDiyList(sobj, columnId);

        //栏目   个人
        addDiyList(sobj, columnId, userId);

        //待审核栏目
        addDiyList(sobj, this.unaudited);

        //可显示栏目
        if (publish == 1) {
            // Only Publish 1 puts the travel into the displayable list; every new travel enters
            // the unaudited list.
            addDiyList(sobj, this.Displayable);
        }

        //出发地
        addDiyList(sobj, this.Departure, departureId);

        //目的地
        addDiyList(sobj, this.Destination, destinationId);

        //搜索索引
        addIndexingQue(id);

        return id;
    }

    @Override
    public void deleteDiyTravel(String travelId) throws Exception {

        String content = pigeon.getFlexObjectFactory().getContent(travelId);
        // An unknown or already cleared id returns without touching any list.
        if (StringUtils.isBlank(content)) {
            return;
        }
        JSONObject jObj = new JSONObject(content);

        SortListObject sobj = new SortListObject();
        sobj.setObjid(travelId);
        // The key is rebuilt from the stored pos, matching the key addDiyTravel used.
        sobj.setKey(CommonTools.getRevertComparableString(jObj.getInt("pos"), 10));

        String userId = jObj.optString("UserId");
        String columnId = jObj.optString("ColumnId");
        String departureId = jObj.optString("DepartureId");
        String destinationId = jObj.optString("DestinationId");
        int certify = jObj.optInt("Certify");
        int publish = jObj.optInt("Publish");


        //所有栏目   所有人
        deleteDiyList(sobj);

        //所有栏目   个人
        deleteDiyList(sobj, null, userId);

        //栏目   所有人
        deleteDiyList(sobj, columnId);

        //栏目   个人
        deleteDiyList(sobj, columnId, userId);

        //审核
        switch (certify) {
            // Certify selects the audit list that holds the id: 0 unaudited, 1 passed, 2 not
            // passed. Any other value removes from none of them.
            case 0:
                //待审核
                deleteDiyList(sobj, this.unaudited);
                break;
            case 1:
                //通过
                deleteDiyList(sobj, this.yesPass);
                break;
            case 2:
                //未通过
                deleteDiyList(sobj, this.noPass);
                break;
        }

        //可显示  并且  非未通过
        if (certify != 2 && publish == 1) {
            //可显示栏目
            deleteDiyList(sobj, this.Displayable);
        }

        //出发地
        deleteDiyList(sobj, this.Departure, departureId);

        //目的地
        deleteDiyList(sobj, this.Destination, destinationId);

        //推荐
        if (jObj.optInt("Commend") == 1) {
            // Entries in the recommended list use the key built from 100, as yesCommendDiyTravel
            // adds them.
            SortListObject cobj = new SortListObject();
            cobj.setObjid(travelId);
            cobj.setKey(CommonTools.getRevertComparableString(100L, 10));
            deleteDiyList(cobj, this.Commend);
        }

        // Saving null clears the content before the id is queued for indexing.
        pigeon.getFlexObjectFactory().saveContent(travelId, null);

        //搜索索引
        addIndexingQue(travelId);
    }

    @Override
    public void updateDiyTravel(JSONObject jTravel) throws Exception {
        String id = jTravel.optString("id");
        // A blank id saves nothing. Spend is scaled by 100 here too, so callers pass the unscaled
        // value.
        if (StringUtils.isNotBlank(id)) {
            jTravel.put("Spend", jTravel.optInt("Spend") * 100);
            pigeon.getFlexObjectFactory().saveContent(id, jTravel.toString());
            //搜索索引
            addIndexingQue(id);

        }
    }

    /** Saves a travel read from the store, whose Spend is already scaled, and re-indexes it. */
    private void saveStoredTravel(JSONObject jTravel) throws Exception {
        pigeon.getFlexObjectFactory().saveContent(jTravel.optString("id"), jTravel.toString());
        addIndexingQue(jTravel.optString("id"));
    }

    @Override
    public JSONObject getDiyTravel(String id) throws Exception {
        // Returns null for a blank id or missing content.
        if (StringUtils.isBlank(id)) {
            return null;
        } else {
            String s = pigeon.getFlexObjectFactory().getContent(id);
            if (StringUtils.isNotBlank(s)) {
                return new JSONObject(s);
            } else {
                return null;
            }
        }
    }

    @Override
    public ISortList getDiyList() throws Exception {
        String listName = "DiyTravel";
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public ISortList getDiyList(String columnId) throws Exception {
        // For example, columnId "Commend" gives the list DiyTravel_Commend.
        String listName = "DiyTravel_" + "" + columnId + "";
        return pigeon.getListFactory().getList(listName, true);

    }

    @Override
    public ISortList getDiyList(String columnId, String userId) throws Exception {
        String listName = "DiyTravel";
        // A null columnId gives DiyTravel_<userId>; otherwise the name is
        // DiyTravel_<columnId>_<userId>.
        if (columnId == null) {
            return pigeon.getListFactory().getList(listName + "_" + userId + "", true);
        } else {
            return pigeon.getListFactory().getList(listName + "_" + columnId + "_" + userId + "", true);
        }
    }

    public String getNewId() throws Exception {
        // Ids are "diyi_" followed by the generator's next DiyTravel number.
        return "diyi_" + pigeon.getIdGenerator().getId("DiyTravel");
    }

    /**
     * Exceptions are printed and swallowed so the caller goes on to the next list.
     */
    public void addDiyList(SortListObject sobj) {
        try {
            getDiyList().add(sobj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void addDiyList(SortListObject sobj, String columnId) {
        try {
            getDiyList(columnId).add(sobj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void addDiyList(SortListObject sobj, String columnId, String userId) {
        try {
            getDiyList(columnId, userId).add(sobj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void deleteDiyList(SortListObject sobj) {
        try {
            getDiyList().delete(sobj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void deleteDiyList(SortListObject sobj, String columnId) {
        try {
            getDiyList(columnId).delete(sobj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void deleteDiyList(SortListObject sobj, String columnId, String userId) {
        try {
            getDiyList(columnId, userId).delete(sobj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void unPassDiyTravel(String travelId,int certify) throws Exception {
        // The certify argument is the travel's previous audit state: 1 means passed, and any other
        // value is treated as not passed. Status lists use the key built from 100, the default
        // pos.
        SortListObject sobj = new SortListObject();
        sobj.setObjid(travelId);
        sobj.setKey(CommonTools.getRevertComparableString(100L, 10));
        JSONObject travel = getDiyTravel(travelId);
        travel.put("Certify", 0);
        saveStoredTravel(travel);
        addDiyList(sobj, this.unaudited);
        if(certify==1){
            deleteDiyList(sobj, this.yesPass);
        }else{
            deleteDiyList(sobj, this.noPass);
            // noPassDiyTravel removed the id from the displayable list, so coming back from not
            // passed restores it when Publish is 1.
            if (travel.optInt("Publish") == 1) {
                addDiyList(sobj, this.Displayable);
            }
        }
    }
    @Override
    public void noPassDiyTravel(String travelId,int certify) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(travelId);
        sobj.setKey(CommonTools.getRevertComparableString(100L, 10));
        JSONObject travel = getDiyTravel(travelId);
        travel.put("Certify", 2);
        saveStoredTravel(travel);
        addDiyList(sobj, this.noPass);
        // A previous state of 0 removes the id from the unaudited list; any other value removes it
        // from the passed list.
        if(certify==0){
            deleteDiyList(sobj, this.unaudited);
        }else{
            deleteDiyList(sobj, this.yesPass);
        }
        // A not-passed travel always leaves the displayable list, whatever Publish holds.
        deleteDiyList(sobj, this.Displayable);
    }

    @Override
    public void yesPassDiyTravel(String travelId,int certify) throws Exception {
        SortListObject sobj = new SortListObject();
        sobj.setObjid(travelId);
        sobj.setKey(CommonTools.getRevertComparableString(100L, 10));
        JSONObject travel = getDiyTravel(travelId);
        travel.put("Certify", 1);
        saveStoredTravel(travel);
        addDiyList(sobj, this.yesPass);
        // The displayable list is not touched here, so a passed travel keeps whatever membership
        // it had.
        if(certify==0){
            deleteDiyList(sobj, this.unaudited);
        }else{
            deleteDiyList(sobj, this.noPass);
        }
    }

    @Override
    public void noCommendDiyTravel(String travelId, int commend) throws Exception {
        // Cancelling accepts only 2 and recommending accepts only 1, so after these calls Commend
        // holds 1 or 2.
        if (commend != 2) {
            throw new Exception("Commend Value Unlawful");
        }
        JSONObject travel = getDiyTravel(travelId);
        travel.put("Commend", commend);
        saveStoredTravel(travel);

        SortListObject sobj = new SortListObject();
        sobj.setObjid(travelId);
        sobj.setKey(CommonTools.getRevertComparableString(100L, 10));
        deleteDiyList(sobj, this.Commend);
    }

    @Override
    public void yesCommendDiyTravel(String travelId, int commend) throws Exception {
        if (commend != 1) {
            throw new Exception("Commend Value Unlawful");
        }
        JSONObject travel = getDiyTravel(travelId);
        travel.put("Commend", commend);
        saveStoredTravel(travel);

        SortListObject sobj = new SortListObject();
        sobj.setObjid(travelId);
        sobj.setKey(CommonTools.getRevertComparableString(100L, 10));
        addDiyList(sobj, this.Commend);
    }

    @Override
    public void updatePublishDiyTravel(String travelId, int publish) throws Exception {

        JSONObject travel = getDiyTravel(travelId);
        int curPublish = travel.optInt("Publish");
        // An unchanged value saves and reindexes nothing. Otherwise 1 adds the id to the
        // displayable list and any other value removes it, without consulting Certify.
        if (curPublish != publish) {
            travel.put("Publish", publish);
            saveStoredTravel(travel);

            SortListObject sobj = new SortListObject();
            sobj.setObjid(travelId);
            sobj.setKey(CommonTools.getRevertComparableString(100L, 10));
            if (publish == 1) {
                addDiyList(sobj, this.Displayable);
            } else {
                deleteDiyList(sobj, this.Displayable);
            }
        }
    }

    @Override
    public void addIndexingQue(String objId) throws Exception {
        // Called after every save or delete so the index task receives each changed id.
        DiyIndexingTask.addTaskQueue(objId);
    }

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {

        // An empty sortList returns an empty Vector without calling the store.
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }

        List<String> objIds = Util.getIds(sortList);

        return getListDataByIds(objIds, keepNull);

    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> objIds, boolean keepNull) throws Exception {

        List<JSONObject> result = new Vector<JSONObject>();

        if (objIds.size() == 0) {
            return result;
        }

        List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);

        // For ids [a, b, c] where b's content is blank, keepNull gives [A, null, C]; otherwise the
        // result is [A, C].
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

/*
 * Manages cinema screens stored as JSON content in the pigeon engine, kept in order in a
 * per-merchant, per-cinema list whose sort key is only the screen's "pos" value. Adds, deletes and
 * moves rebuild that key from the "pos" (or "oldPos") held in the screen JSON, so the stored pos
 * must match the list entry. Deleting is a soft delete: the list entry is removed and a deleteLog
 * is written into the content, which getScreen and getListData then filter out. Seat layouts and
 * screen link maps are stored separately under ids derived from the screen or cinema.
 */
package net.taltevan.isone.modules.movie.impl;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.movie.IMovieScreenService;
import net.taltevan.isone.modules.movie.tools.ScreenUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;
import net.taltevan.saasadmin.util.Util;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 影院放映花厅的管理
 */
public class NormalMovieScreenService implements IMovieScreenService {

    /**
     * Content, list and id engine; must be set before use.
     */
    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    /*******************************************************************************
     * Screen code
     *******************************************************************************/

    @Override
    public String addScreen(JSONObject jScreen, String userId, String merchantId, String cinemaId) throws Exception {
        String id = jScreen.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }
        jScreen.put("id", id);

        // Absent or non-numeric "pos" falls back to 100. This value becomes the list key below, so
        // two screens with the same pos share one key.
        int pos = jScreen.optInt("pos");
        if (pos == 0) {
            jScreen.put("pos", "100");
            pos = 100;
        }

        long currentTime = System.currentTimeMillis();
        jScreen.put("createUserId", userId);
        jScreen.put("createTime", String.valueOf(currentTime));
        jScreen.put("lastModifyUserId", userId);
        jScreen.put("lastModifyTime", String.valueOf(currentTime));

        pigeon.getFlexObjectFactory().saveContent(id, jScreen.toString());


        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // getComparableString(pos, 5) is the whole key here, with no time part, unlike purchase
        // orders.
        sobj.setKey(CommonTools.getComparableString(pos, 5));
        // A failed list insert is passed on to the caller. The screen content is already saved and
        // stays saved either way.
        getList(merchantId, cinemaId).add(sobj);

        return id;
    }

    @Override
    public void deleteScreen(String id, String merchantId, String cinemaId, String userId) throws Exception {
        JSONObject jObj = getScreen(id);
        if (jObj == null)
            return;

        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // The key is rebuilt from the stored "pos". getInt also accepts the string "100" written
        // by addScreen, but the value must still equal the pos the entry was added with, or the
        // delete misses it.
        sobj.setKey(CommonTools.getComparableString(jObj.getInt("pos"), 5));
        getList(merchantId, cinemaId).delete(sobj);

        // The content is kept and only flagged. getOrderScreen can still read it afterwards.
        updateDeleteState(jObj, true,userId);
    }

    /**
     * Replaces any earlier deleteLog wholesale. Passing false writes a log with isDeleted false
     * and the current user and time.
     */
    public void updateDeleteState(JSONObject jScreen,boolean isDeleted,String userId) throws Exception {
        if (jScreen == null)
            return;

        String id = jScreen.optString("id");
        JSONObject jDeleteLog = new JSONObject();
        jDeleteLog.put("isDeleted", isDeleted);
        jDeleteLog.put("deleteUserId",userId);
        jDeleteLog.put("deleteTime", String.valueOf(System.currentTimeMillis()));
        jScreen.put("deleteLog",jDeleteLog);

        pigeon.getFlexObjectFactory().saveContent(id, jScreen.toString());
    }

    @Override
    public void updateScreen(JSONObject jScreen, String userId) throws Exception {
        String id = jScreen.optString("id");

        long currentTime = System.currentTimeMillis();
        jScreen.put("lastModifyUserId", userId);
        jScreen.put("lastModifyTime", String.valueOf(currentTime));

        // The list is not touched, so a changed "pos" must go through updatePos instead, or the
        // entry's key and the stored pos drift apart.
        pigeon.getFlexObjectFactory().saveContent(id, jScreen.toString());
    }

    @Override
    public void updatePos(JSONObject jScreen, String merchantId, String cinemaId) throws Exception {
        String id = jScreen.optString("id");

        //delete from list
        SortListObject oldSobj = new SortListObject();
        oldSobj.setObjid(id);
        oldSobj.setKey(CommonTools.getComparableString(jScreen.getInt("oldPos"), 5));
        getList(merchantId, cinemaId).delete(oldSobj);

        //update screen
        pigeon.getFlexObjectFactory().saveContent(id, jScreen.toString());

        //add to list
        SortListObject newSobj = new SortListObject();
        newSobj.setObjid(id);
        newSobj.setKey(CommonTools.getComparableString(jScreen.getInt("pos"), 5));
        // The insert's failure is passed on to the caller. If the delete above throws, nothing is saved.
        getList(merchantId, cinemaId).add(newSobj);
    }

    @Override
    public JSONObject getScreen(String id) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        JSONObject jScreen = new JSONObject(s);
        if (ScreenUtil.isDelete(jScreen)) {
            return null;
        }
        return jScreen;
    }
    @Override
    public JSONObject getOrderScreen(String id) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    @Override
    public ISortList getList(String merchantId, String cinemaId) throws Exception {
        String listName = merchantId + "_" + cinemaId + "_Screens";
        return pigeon.getListFactory().getList(listName, true);
    }

    @Override
    public ISortList getScreenSeatList(String merchantId) throws Exception {
        // One list per merchant covering the seat layouts of all its cinemas.
        String listName = merchantId + "_ScreenSeats";
        return pigeon.getListFactory().getList(listName, true);
    }

    public String getNewId() throws Exception {
        return "msc_" + pigeon.getIdGenerator().getId("Screen");
    }

    @Override
    public void setScreenSeatLayout(String screenId, String merchantId, JSONObject jSeatLayout) throws Exception {
        if (jSeatLayout == null) {
            return;
        }
        // There is one layout per screen: saving again overwrites the content under this derived
        // id.
        String id = screenId + "_seatLayout";
        jSeatLayout.put("id", id);
        pigeon.getFlexObjectFactory().saveContent(id, jSeatLayout.toString());

        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // Every layout entry uses the same constant key 100. deleteScreenSeatLayout depends on
        // that to rebuild the key.
        sobj.setKey(CommonTools.getComparableString((long) 100, 5));
        try {
            getScreenSeatList(merchantId).add(sobj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteScreenSeatLayout(String screenId, String merchantId) throws Exception {
        if (StringUtils.isBlank(screenId)) {
            return;
        }
        String id = screenId + "_seatLayout";
        // Saving null content removes the layout before its list entry is deleted.
        pigeon.getFlexObjectFactory().saveContent(id, null);

        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(CommonTools.getComparableString((long) 100, 5));
        getScreenSeatList(merchantId).delete(sobj);
    }

    @Override
    public JSONObject getScreenSeatLayout(String screenId) throws Exception {
        // No blank check here: a blank screenId just looks up "_seatLayout" or "null_seatLayout".
        String id = screenId + "_seatLayout";
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    @Override
    public JSONObject getScreenLinkMap(String merchantId, String cinemaId) throws Exception {
        String id = merchantId + "_" + cinemaId + "_screenLinkMap";
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            // Returns an empty object rather than null, so callers can read and add keys directly.
            return new JSONObject();
        }
        return new JSONObject(s);
    }

    @Override
    public void saveScreenLinkMap(String merchantId, String cinemaId, JSONObject jScreenLinkMap) throws Exception {
        String id = merchantId + "_" + cinemaId + "_screenLinkMap";
        // Overwrites the cinema's whole map with the given object.
        pigeon.getFlexObjectFactory().saveContent(id, jScreenLinkMap.toString());
    }

    /*******************************
     * 公共调用接口
     *******************************/

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (sortList.size() == 0)
            return result;

        List<String> objIds = Util.getIds(sortList);
        List<String> lists = pigeon.getFlexObjectFactory().getContents(objIds);

        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) {
                    // Blank content gives a null only with keepNull. Deleted screens below are
                    // dropped even with keepNull, so result positions need not match the input.
                    result.add(null);
                }
                continue;
            }
            //没有从list中删除的一些对象需要再次过滤一下
            JSONObject jScreen = new JSONObject(s);
            if (!ScreenUtil.isDelete(jScreen)) {
                result.add(jScreen);
            }
        }

        return result;
    }
}

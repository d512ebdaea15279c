/*
 * Manages a merchant's channels as JSON documents stored by id in the pigeon flex object store.
 * They are indexed by three sorted lists per merchant and parent column: the live list, a deleted
 * list, and a children list for auto-created sub-channels. Adding a channel copies name and type
 * from an "auto_" prototype document under the parent, then clones that prototype's children, plus
 * ad places for ad-management children. Deleting is soft: the isDelete flag is saved, the entry
 * moves from the live list to the deleted list, and descendants are flagged recursively. setPigeon
 * must supply the engine before any other call.
 */
package net.taltevan.isone.modules.templets.channel.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.templets.channel.IChannelService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 普通商戶的板塊操作
 */
public class NormalChannelService implements IChannelService {

    IPigeonEngine pigeon;

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }


    /**
     * Returns null for a blank id or blank stored content, so callers treat missing and empty
     * documents alike; content that is not valid JSON throws.
     */
    private JSONObject getJsonObject(String id) throws Exception {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    /**
     * Writes under the document's own "id" field and returns false without saving when the object
     * or id is missing; callers in this class ignore that result.
     */
    private boolean saveJsonObject(JSONObject json) throws Exception {
        if (json == null) {
            return false;
        }
        String id = json.optString("id");
        if (StringUtils.isBlank(id)) {
            return false;
        }
        pigeon.getFlexObjectFactory().saveContent(id, json.toString());
        return true;
    }

    /**
     * Example: merchant m1 and column c9 give "m1_c9_AllChannel" for the live list;
     * getDeleteListName gives "m1_c9_DelChannel".
     */
    private String getListName(String merchantId, String columnId) {
        return merchantId + "_" + columnId + "_AllChannel";
    }

    private String getDeleteListName(String merchantId, String columnId) {
        return merchantId + "_" + columnId + "_DelChannel";
    }

    @Override
    public JSONObject getChannel(String channelId) throws Exception {
        JSONObject jChannel = getJsonObject(channelId);
        if (jChannel == null) {
            return null;
        }
        // Soft-deleted channels stay in the store but read as absent here, so updateChannel and
        // deleteChannel do nothing for them.
        if (jChannel.optBoolean("isDelete")) {
            return null;
        }
        return jChannel;
    }

    @Override
    public String addChannel(JSONObject jChannel, String userId, String columnId, String merchantId) throws Exception {
        // Every rejection returns the literal "none" instead of an id or an exception.
        String fail = "none";
        if (StringUtils.isBlank(columnId) || StringUtils.isBlank(merchantId) || jChannel == null) {
            return fail;
        }

        if (jChannel.optBoolean("isDelete")) {  //被标记为已经删除的，则无效
            return fail;
        }

        String sortFileName = jChannel.optString("sortFileName");
        if (StringUtils.isBlank(sortFileName)) {
            return fail;
        }
        sortFileName = sortFileName.trim();

        //父板块不存在，则不能添加子板块
        JSONObject jParent = getJsonObject(columnId);
        if (jParent == null) {
            return fail;
        }

        // The channel id comes from the column service's generator, the same one used for the
        // auto-created children below.
        String id = IsoneBaseEngine.columnService.getNewColumnId();

        //如果没有顺序，默认为100
        int pos = jChannel.optInt("pos");
        // optInt reads a stored "100" string as 100; a missing, zero or non-numeric pos becomes
        // 100, stored as a string.
        if (pos == 0) {
            jChannel.put("pos", String.valueOf(100));
        }

        jChannel.put("id", id);
        jChannel.put("parentId", columnId);
        jChannel.put("merchantId", merchantId);
        // createTime must not change afterwards, because the live-list key is built from pos and
        // createTime and deleteFromChannelList rebuilds that key.
        jChannel.put("createTime", String.valueOf(System.currentTimeMillis()));
        jChannel.put("createUserId", userId);


        //每个版块有很多个与之关联的自动生成的版块 id="auto_parentsortId_sortFileName"
        String autoMenuId = "auto_" + columnId + "_" + sortFileName;
        // Example: parent c9 and sortFileName " news " look up "auto_c9_news". If that prototype
        // is missing, the caller's object has already been given its fields, but nothing has been
        // saved.
        JSONObject jAutoMenu = getJsonObject(autoMenuId);
        if (jAutoMenu == null) {
            return fail;
        }

        //使用prototype的版块定义名称和类型
        jChannel.put("innername", jAutoMenu.optString("innername"));
        jChannel.put("columntype", jAutoMenu.optString("columntype"));

        //保存板塊
        saveJsonObject(jChannel);
        // Saved before being listed; add2ChannelList finds the parent through parentId and lists
        // nothing if the parent document is gone.
        add2ChannelList(jChannel);

        //为当前板塊添加children
        addAutoChildren(id, merchantId, jAutoMenu);

        return id;
    }

    private void addAutoChildren(String parentId, String merchantId, JSONObject jAuto) throws Exception {

        // children holds comma-separated ids of prototype columns; each one is copied as a new
        // child of parentId.
        String sAutoChildren = jAuto.optString("children");
        if (StringUtils.isEmpty(sAutoChildren)) {
            return;
        }

        if (StringUtils.isEmpty(parentId)) {
            return;
        }

        // Example: " a1, a2 " is trimmed and split into "a1" and " a2", and each id is trimmed
        // again before lookup.
        String[] autoChildrenIds = sAutoChildren.trim().split(",");
        for (String autoChildrenId : autoChildrenIds) {

            JSONObject jChildren = getJsonObject(autoChildrenId.trim());
            // The copy is saved under this new id, so the prototype document is left as it was.
            String childrenId = IsoneBaseEngine.columnService.getNewColumnId();
            jChildren.put("id", childrenId);

            int pos = jChildren.optInt("pos");
            if (pos == 0) {
                pos = 100;
                jChildren.put("pos", String.valueOf(pos));
            }
            jChildren.put("merchantId", merchantId);
            jChildren.put("parentId", parentId);
            jChildren.put("isPerMerchant", true);
            jChildren.put("createTime", String.valueOf(System.currentTimeMillis()));

            if ("coltype_AdvMgt".equals(jChildren.optString("columntype"))) {   //当子板块是广告管理时，需要為其增加广告位
                String sAutoAdvPlace = jChildren.optString("children");
                if (StringUtils.isNotBlank(sAutoAdvPlace)) {
                    // The prototype's ad-place ids are dropped from the copy before saving, and
                    // each listed ad place is cloned with a new id bound to the new child column.
                    jChildren.remove("children");

                    String[] autoAdvPlaceIds = sAutoAdvPlace.trim().split(",");
                    for (String autoAdvPlaceId : autoAdvPlaceIds) {
                        JSONObject jChildrenAdvPlace = IsoneModulesEngine.advService.getAdvPlace(autoAdvPlaceId.trim());
                        String advId = IsoneModulesEngine.advService.getNewAdvplaceId();
                        jChildrenAdvPlace.put("id", advId);
                        jChildrenAdvPlace.put("columnId", childrenId);
                        jChildrenAdvPlace.put("merchantId", merchantId);

                        IsoneModulesEngine.advService.addAdvPlace(jChildrenAdvPlace, childrenId);

                    }
                }
            }

            saveJsonObject(jChildren);

            SortListObject sObj = new SortListObject();
            sObj.setObjid(childrenId);
            // The children-list key is only the 5-wide comparable form of pos, with no time part,
            // unlike the live-list key.
            sObj.setKey(CommonTools.getComparableString(pos, 5));

            // Children go into the "_children" list under the new channel, not into its
            // "_AllChannel" list.
            getChildrenList(merchantId, parentId).add(sObj);
        }
    }

    private ISortList getChildrenList(String merchantId, String columnId) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(columnId)) {
            return null;
        }

        // Example: merchant m1 and column c9 give "m1_c9_children".
        String childList = merchantId + "_" + columnId + "_children";
        return pigeon.getListFactory().getList(childList, true);
    }

    @Override
    public void updateChannel(JSONObject jChannel, String userId, String columnId, String merchantId) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(columnId) || jChannel == null) {
            return;
        }

        // The id must come in the incoming object; a missing, unknown or deleted channel turns the
        // update into a no-op.
        String id = jChannel.optString("id");
        JSONObject jOld = getChannel(id);
        if (jOld == null) {
            return;
        }

        //从旧列表中删除
        deleteFromChannelList(jOld);

        //更新板块的信息
        for (Iterator it = jChannel.keys(); it.hasNext(); ) {
            // Each incoming field overwrites the stored one, pos and createTime included, which is
            // why the old list entry is removed first using the unchanged values.
            String key = (String) it.next();
            jOld.put(key, jChannel.opt(key));
        }
        jOld.put("merchantId", merchantId);
        jOld.put("columnId", columnId);
        jOld.put("lastModifyUserId", userId);
        jOld.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));

        // Any pos change made by the merge leads to a new key when the channel is re-added below.
        int pos = jOld.optInt("pos");
        if (pos == 0) {
            jOld.put("pos", String.valueOf(100));
        }

        //添加到新列表
        add2ChannelList(jOld);
        //保存到数据库中
        saveJsonObject(jOld);
    }

    @Override
    public void deleteChannel(String channelId, String userId) throws Exception {
        // Uses getChannel, so a missing or already deleted channel is left alone.
        JSONObject jChannel = getChannel(channelId);
        if (jChannel == null) {
            return;
        }
        // pos and createTime stay untouched so that deleteFromChannelList can rebuild the
        // live-list key.
        jChannel.put("isDelete", true);
        jChannel.put("deleteTime", String.valueOf(System.currentTimeMillis()));
        jChannel.put("deleteUserId", userId);

        //存储
        saveJsonObject(jChannel);

        //从列表中删除
        deleteFromChannelList(jChannel);
        //添加到回收站
        add2DeleteList(jChannel);

        //如果是父版块则删除所有的子板块
        String merchantId = jChannel.optString("merchantId");
        // The channel's own id is the parent part of its children-list name.
        String columnId = jChannel.optString("id");

        ISortList iList = getChildrenList(merchantId, columnId);
        if (iList == null) {
            return;
        }

        // getListData drops children already flagged deleted, since keepNull is false.
        List<JSONObject> list = getListData(iList.getRange(0, -1), false);
        for (JSONObject jChildren : list) {
            jChildren.put("isDelete", true);
            jChildren.put("deleteTime", String.valueOf(System.currentTimeMillis()));
            saveJsonObject(jChildren);
            // Each child is flagged and saved, then its descendants are handled. Children are not
            // taken out of the children list and are not added to the deleted list.
            deleteChildren(jChildren);
        }
    }

    /**
     * 删除板块下所有的子板块
     *
     * @param jColumn
     * @throws Exception
     */
    private void deleteChildren(JSONObject jColumn) throws Exception {
        String merchantId = jColumn.optString("merchantId");
        String columnId = jColumn.optString("id");

        ISortList iList = getChildrenList(merchantId, columnId);
        if (iList == null) {
            return;
        }

        // A column with children only recurses into them and returns, so the ad-place step below
        // runs only for columns whose children list is empty.
        if (iList.getSize() > 0) {
            List<JSONObject> list = getListData(iList.getRange(0, -1), false);
            for (JSONObject jChildren : list) {
                jChildren.put("isDelete", true);
                jChildren.put("deleteTime", String.valueOf(System.currentTimeMillis()));
                saveJsonObject(jChildren);
                deleteChildren(jChildren);
            }
            return;
        }

        //删除广告板块下所有的广告位
        String id = jColumn.optString("id");
        String coltype = jColumn.optString("columntype");
        // Ad places of an ad-management column are flagged deleted and saved through this class's
        // store, under each place's own id.
        if ("coltype_AdvMgt".equals(coltype)) {
            List<JSONObject> objList = IsoneModulesEngine.advService.getAdvPlaceList(id);
            for (JSONObject jAdvPlace : objList) {
                jAdvPlace.put("isDelete", true);
                jAdvPlace.put("deleteTime", String.valueOf(System.currentTimeMillis()));
                saveJsonObject(jAdvPlace);
            }
        }
    }

    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        // A Vector is returned, and it is empty for null or empty input.
        List<JSONObject> result = new Vector<JSONObject>();
        if (sortList == null || sortList.size() == 0) {
            return result;
        }
        // Only the object ids of the sort entries are used; their keys play no part.
        List<String> objIds = Util.getIds(sortList);
        return getListDataByIds(objIds, keepNull);

    }

    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {

        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0) {
            return result;
        }

        List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
        for (String s : lists) {
            // Blank contents are skipped even when keepNull is true, so the result can be shorter
            // than ids; only deleted documents get a null placeholder.
            if (StringUtils.isBlank(s)) {
                continue;
            }

            JSONObject jObj = new JSONObject(s);
            boolean isDelete = jObj.optBoolean("isDelete");
            if (isDelete) {
                if (keepNull) {
                    result.add(null);
                }
                continue;
            }

            result.add(jObj);
        }
        return result;
    }

    @Override
    public ISortList getList(String merchantId, String columnId) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(columnId)) {
            return null;
        }

        String listName = getListName(merchantId, columnId);
        return pigeon.getListFactory().getList(listName, true);
    }

    public ISortList getDeleteList(String merchantId, String columnId) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(columnId)) {
            return null;
        }

        String listName = getDeleteListName(merchantId, columnId);
        return pigeon.getListFactory().getList(listName, true);
    }

    /**
     * 板塊添加到普通列表
     *
     * @param jChannel
     */
    private void add2ChannelList(JSONObject jChannel) throws Exception {
        String merchantId = jChannel.optString("merchantId");
        String columnId = jChannel.optString("parentId");

        // The parent document decides the ordering, and childrenReverse defaults to true when it
        // is unset.
        JSONObject jColumn = getJsonObject(columnId);
        if (jColumn == null) {
            return;
        }
        boolean reverse = jColumn.optBoolean("childrenReverse", true);

        add2ChannelList(merchantId, columnId, jChannel, reverse);
    }

    /**
     * 版块添加到普通列表
     *
     * @param merchantId
     * @param columnId
     * @param jChannel
     * @throws Exception
     */
    private void add2ChannelList(String merchantId, String columnId, JSONObject jChannel, boolean reverse) throws Exception {
        String channelId = jChannel.optString("id");

        int pos = jChannel.optInt("pos");
        long createTime = jChannel.optLong("createTime");

        // Example: pos 100 and createTime 5000 ms give the 5-wide form of 100, then "_", then 5
        // seconds in an 11-wide form, reverted when reverse is true.
        String key = reverse ? getPosKeyRevertTime(pos, createTime) : getPosKeyTime(pos, createTime);

        SortListObject sObj = new SortListObject();
        sObj.setObjid(channelId);
        sObj.setKey(key);

        ISortList channelList = getList(merchantId, columnId);
        channelList.add(sObj);
    }


    /**
     * 添加到垃圾桶
     *
     * @param jChannel
     */
    private void add2DeleteList(JSONObject jChannel) {
        try {
            String channelId = jChannel.optString("id");
            String merchantId = jChannel.optString("merchantId");
            String columnId = jChannel.optString("parentId");
            int pos = jChannel.optInt("pos");
            long deleteTime = jChannel.optLong("deleteTime");

            // The deleted-list key always uses the reverted form with deleteTime, whatever the
            // parent's childrenReverse holds.
            String key = getPosKeyRevertTime(pos, deleteTime);

            SortListObject sObj = new SortListObject();
            sObj.setObjid(channelId);
            sObj.setKey(key);

            ISortList deleteList = getDeleteList(merchantId, columnId);
            deleteList.add(sObj);
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so deleteChannel still goes on to the children
            // step.
            e.printStackTrace();
        }
    }

    /**
     * 板塊從普通列表中删除
     *
     * @param jChannel
     * @throws Exception
     */
    private void deleteFromChannelList(JSONObject jChannel) throws Exception {
        if (jChannel == null) {
            return;
        }

        String merchantId = jChannel.optString("merchantId");
        String columnId = jChannel.optString("parentId");

        JSONObject jColumn = getJsonObject(columnId);
        if (jColumn == null) {
            return;
        }
        // Must read the same parent flag as when the channel was added; if childrenReverse has
        // changed since then, the rebuilt key differs from the stored one.
        boolean reverse = jColumn.optBoolean("childrenReverse", true);

        deleteFromChannelList(merchantId, columnId, jChannel, reverse);
    }

    private void deleteFromChannelList(String merchantId, String columnId, JSONObject jChannel, boolean reverse) throws Exception {
        if (StringUtils.isBlank(merchantId) || StringUtils.isBlank(columnId) || jChannel == null) {
            return;
        }

        String channelId = jChannel.optString("id");

        int pos = jChannel.optInt("pos");
        long createTime = jChannel.optLong("createTime");

        // Built exactly as in add2ChannelList, so the entry passed to delete carries the same id
        // and key as the one that was added.
        String key = reverse ? getPosKeyRevertTime(pos, createTime) : getPosKeyTime(pos, createTime);
        SortListObject sObj = new SortListObject();
        sObj.setObjid(channelId);
        sObj.setKey(key);

        ISortList channelList = getList(merchantId, columnId);
        channelList.delete(sObj);
    }

    private String getPosKeyRevertTime(int pos, long dateTime) throws Exception {
        // Integer division drops milliseconds, so 61999 ms becomes 61 seconds; the pos part is 5
        // wide and the time part 11 wide, joined by "_".
        String key = CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getRevertComparableString(dateTime / 1000, 11);
        return key;
    }

    private String getPosKeyTime(int pos, long dateTime) throws Exception {
        // Same layout as getPosKeyRevertTime but with the plain comparable form; it is used when
        // the parent's childrenReverse is false.
        String key = CommonTools.getComparableString(pos, 5) + "_" + CommonTools.getComparableString(dateTime / 1000, 11);
        return key;
    }
}

/*
 * Stores export-task records as JSON text in the pigeon content store and indexes each record in
 * three sorted lists: one for all tasks of a type, one per merchant, and one per merchant per
 * date. addExport stamps a new id, the creator and the time onto the record, saves it, then adds
 * one entry to each list. saveExport rewrites the record and re-adds any missing index entries.
 * The query methods page through one of these lists by start and count, and the size methods
 * report its length. All of it goes through the pigeon engine, which must be set before use.
 */
package net.taltevan.isone.modules.card.export.impl;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.card.export.ExportUtil;
import net.taltevan.isone.modules.card.export.IExportFileResultService;
import net.taltevan.isone.modules.card.export.bean.ExportType;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public final class NormalExpFileResultService implements IExportFileResultService {

    /**
     * Engine for id generation, content storage and sorted lists. It is injected through setPigeon
     * and never checked for null.
     */
    IPigeonEngine pigeon;

    // 导出任务Id前缀
    protected static final String EXPORT_PREFIX = "exp_";
    // 导出任务列表后缀
    protected static final String EXPORT_LIST_SUFFIX = "_exp";
    // 所有商户的导出任务
    protected static final String EXPORT_ALL = "_all";

    /**
     * Draws the next number from a generator named by the prefix, so each type has its own
     * sequence. For a type named T and a generated number 42, the id is exp_T_42.
     */
    public String getNewExportId(ExportType type) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append(EXPORT_PREFIX);
        sb.append(type.name());// 前缀 exp_xxx
        long newId = pigeon.getIdGenerator().getId(sb.toString());
        sb.append("_");
        sb.append(newId);
        return sb.toString();
    }

    /**
     * Per-merchant list name: type T with merId m1 gives T_m1_all_exp.
     */
    public String getAllExportListName(ExportType type, String merId) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append(type.name());
        sb.append("_");
        sb.append(merId);
        sb.append(EXPORT_ALL);
        sb.append(EXPORT_LIST_SUFFIX);
        return sb.toString();
    }

    /**
     * Cross-merchant list name: type T gives T_all_exp.
     */
    public String getAllExportListName(ExportType type) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append(type.name());
        sb.append(EXPORT_ALL);
        sb.append(EXPORT_LIST_SUFFIX);
        return sb.toString();
    }

    /**
     * Date-bucket list name of the form T_m1_<date string>_exp. The queries use the Date overload,
     * while add and save use the long overload, so entries are found only if ExportUtil.getStrDate
     * gives the same string for both.
     */
    public String getTimeExportListName(ExportType type, Date time, String merId) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append(type.name());
        sb.append("_");
        sb.append(merId);
        sb.append("_");
        sb.append(ExportUtil.getStrDate(time));
        sb.append(EXPORT_LIST_SUFFIX);
        return sb.toString();
    }

    public String getTimeExportListName(ExportType type, long time, String merId) throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append(type.name());
        sb.append("_");
        sb.append(merId);
        sb.append("_");
        sb.append(ExportUtil.getStrDate(time));
        sb.append(EXPORT_LIST_SUFFIX);
        return sb.toString();
    }

    /**
     * Builds the sort key from whole seconds: 1700000000123 ms becomes 1700000000, which is passed
     * to CommonTools with width 11. Add and save must both use this method so that isExists
     * matches the stored key.
     */
    private String getKey(long useDateTime) {
        long time = useDateTime / 1000;
        return CommonTools.getRevertComparableString(time, 11);
    }

    @Override
    public String addExport(JSONObject export, ExportType type, String merId, String userId) throws Exception {
        if (export == null) {
            return null;
        }
        // An unknown user leaves the creator names empty instead of failing.
        JSONObject createUser = IsoneModulesEngine.memberService.getUser(userId);
        String creatorRealName = "";
        String creatorLoginId = "";
        if (createUser != null) {
            creatorRealName = UserUtil.getRealName(createUser);
            creatorLoginId = createUser.optString("loginId");
        }
        long currentTime = System.currentTimeMillis();
        String newId = getNewExportId(type);

        // The caller's JSON object is changed in place and then saved, so the caller also sees the
        // new id and audit fields.
        export.put("id", newId);
        // Stored as a string, which is why saveExport has a string fallback when reading it back.
        export.put("createTime", String.valueOf(currentTime));
        export.put("userId", userId);
        export.put("userName", creatorRealName);
        export.put("userLoginId", creatorLoginId);
        export.put("merId", merId);
        export.put("expType", type.name());

        pigeon.getFlexObjectFactory().saveContent(newId, export.toString());
        // One entry object, with the same id and key, goes into all three lists.
        SortListObject slo = new SortListObject();
        slo.setObjid(newId);
        slo.setKey(getKey(currentTime));
        getSortList(getAllExportListName(type)).add(slo);
        getSortList(getAllExportListName(type, merId)).add(slo);
        getSortList(getTimeExportListName(type, currentTime, merId)).add(slo);
        return newId;
    }

    @Override
    public boolean saveExport(JSONObject export, String userId) throws Exception {
        if (export == null) {
            return Boolean.FALSE;
        }
        // A record without an id cannot be saved, since the id is its storage key.
        String exportId = export.optString("id");
        if (StringUtils.isBlank(exportId)) {
            return Boolean.FALSE;
        }
        JSONObject modifyUser = IsoneModulesEngine.memberService.getUser(userId);
        String modifyRealName = "";
        String modifyLoginId = "";
        if (modifyUser != null) {
            modifyRealName = UserUtil.getRealName(modifyUser);
            modifyLoginId = modifyUser.optString("loginId");
        }
        long currentTime = System.currentTimeMillis();
        export.put("modifyUserId", userId);
        export.put("modifyUserName", modifyRealName);
        export.put("modifyUserLoginId", modifyLoginId);
        export.put("modifyTime", String.valueOf(currentTime));

        // The content is written before the index fields are read. A record missing createTime or
        // expType is therefore still saved, even though the lines below then throw.
        pigeon.getFlexObjectFactory().saveContent(exportId, export.toString());

        // 导出任务创建的时间
        long createTime = export.optLong("createTime");
        if (createTime == 0) {
            // Fallback for when optLong yields 0. A missing createTime reaches Long.valueOf with
            // an empty string and throws NumberFormatException.
            createTime = Long.valueOf(export.optString("createTime"));
        }
        // 商户id
        String merId = export.optString("merId");
        // 导出类型
        ExportType type = ExportType.valueOf(export.optString("expType"));

        String key = getKey(createTime);
        SortListObject slo = new SortListObject();
        slo.setObjid(exportId);
        slo.setKey(key);

        ISortList allList = getSortList(getAllExportListName(type));
        ISortList merList = getSortList(getAllExportListName(type, merId));
        ISortList timeList = getSortList(getTimeExportListName(type, createTime, merId));
        // Adding only when absent keeps repeated saves from creating duplicate entries in each
        // list.
        if (!allList.isExists(exportId, key)) {
            allList.add(slo);
        }
        if (!merList.isExists(exportId, key)) {
            merList.add(slo);
        }
        if (!timeList.isExists(exportId, key)) {
            timeList.add(slo);
        }
        return Boolean.TRUE;
    }

    @Override
    public JSONObject getExport(String exportId) throws Exception {
        if (StringUtils.isBlank(exportId)) {
            return null;
        }
        String exportStr = pigeon.getFlexObjectFactory().getContent(exportId);
        if (StringUtils.isBlank(exportStr)) {
            return null;
        } else {
            return new JSONObject(exportStr);
        }
    }

    @Override
    public List<JSONObject> getAllExports(ExportType type, int start, int number) throws Exception {
        // A null list, or an empty page from getRange, yields an empty Vector rather than null.
        ISortList sortList = getSortList(getAllExportListName(type));
        if (sortList == null) {
            return new Vector<JSONObject>();
        }
        List<SortListObject> sloList = sortList.getRange(start, number);
        if (sloList == null || sloList.size() == 0) {
            return new Vector<JSONObject>();
        } else {
            // Each entry's objid is resolved to its record by ExportUtil.getListData.
            return ExportUtil.getListData(sloList, Boolean.FALSE);
        }
    }

    @Override
    public long getAllExportSize(ExportType type) throws Exception {
        ISortList sortList = getSortList(getAllExportListName(type));
        if (sortList == null) {
            return 0;
        }
        return sortList.getSize();
    }

    @Override
    public List<JSONObject> getExports(String merId, ExportType type, int start, int number) throws Exception {
        ISortList sortList = getSortList(getAllExportListName(type, merId));
        if (sortList == null) {
            return new Vector<JSONObject>();
        }
        List<SortListObject> sloList = sortList.getRange(start, number);
        if (sloList == null || sloList.size() == 0) {
            return new Vector<JSONObject>();
        } else {
            return ExportUtil.getListData(sloList, Boolean.FALSE);
        }
    }

    @Override
    public long getExportSize(String merId, ExportType type) throws Exception {
        ISortList sortList = getSortList(getAllExportListName(type, merId));
        if (sortList == null) {
            return 0;
        }
        return sortList.getSize();
    }

    @Override
    public List<JSONObject> getExportsByTime(String merId, Date date, ExportType type, int start, int number) throws Exception {
        ISortList sortList = getSortList(getTimeExportListName(type, date, merId));
        if (sortList == null) {
            return new Vector<JSONObject>();
        }
        List<SortListObject> sloList = sortList.getRange(start, number);
        if (sloList == null || sloList.size() == 0) {
            return new Vector<JSONObject>();
        } else {
            return ExportUtil.getListData(sloList, Boolean.FALSE);
        }
    }

    @Override
    public long getExportSizeByTime(String merId, Date date, ExportType type) throws Exception {
        ISortList sortList = getSortList(getTimeExportListName(type, date, merId));
        if (sortList == null) {
            return 0;
        }
        return sortList.getSize();
    }

    /**
     * Returns null only for a blank name. Otherwise the list factory decides, and callers still
     * guard against null.
     */
    public ISortList getSortList(String listName) throws Exception {
        if (StringUtils.isBlank(listName)) {
            return null;
        } else {
            return getPigeon().getListFactory().getList(listName, Boolean.TRUE);
        }
    }

    @Override
    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

}

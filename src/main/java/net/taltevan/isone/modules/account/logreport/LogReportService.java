/*
 * Stores monthly account log report records as JSON content under ids prefixed "lr_". It keeps
 * every id in one sorted list, keyed by the record's createTime, and queues each add or delete for
 * reindexing by AccountLogReportIndexingTask. addLogReport assigns the id and createTime, saves
 * the content, adds the list entry and queues it. delFromLogReportAllList reloads the record so it
 * can rebuild the same list key before removing the entry and blanking the content.
 */
package net.taltevan.isone.modules.account.logreport;

import java.util.List;
import java.util.Vector;

import net.taltevan.isone.lucene.task.AccountLogReportIndexingTask;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class LogReportService {

    public static String getNewId() throws Exception {
        return "lr_" + StaticPigeonEngine.pigeon.getIdGenerator().getId("_LogReport");
    }

    /**
     * Builds a 13-character key from createTime. Add and delete must both derive it from the same
     * stored createTime, or the delete will not match the list entry.
     */
    private static String getPosKeyRevertCreateTime(long createTime) throws Exception {
        String key = CommonTools.getRevertComparableString(createTime, 13);
        return key;
    }

    public static String addLogReport(JSONObject jLogReport) throws Exception {
        String id = jLogReport.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewId();
        }
        jLogReport.put("id", id);
        // Any createTime the caller supplied is overwritten, so the list key always comes from the
        // save time.
        jLogReport.put("createTime", System.currentTimeMillis());
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, jLogReport.toString());
        // 添加到列表	
        addToLogReportListAll(jLogReport);
        // 添加到索引队列
        addIndexingQue(id);
        return id;
    }

    public static void addToLogReportListAll(JSONObject jLogReport) throws Exception {
        String key = getPosKeyRevertCreateTime(jLogReport.optLong("createTime"));
        SortListObject sobj = new SortListObject();
        sobj.setObjid(jLogReport.optString("id"));
        sobj.setKey(key);
        getLogReportListAll().add(sobj);
    }

    public static ISortList getLogReportListAll() throws Exception {
        // A single list holds the entries of all reports, whatever their month.
        String listName = "logReport_listAll";
        return StaticPigeonEngine.pigeon.getListFactory().getList(listName, true);
    }

    public static JSONObject getLogReport(String id) throws Exception {
        // Ids without the prefix return null without a storage read, so delete returns false for
        // them.
        if (!StringUtils.startsWith(id, "lr_"))			// 不是lr_开头,就不是
            return null;
        String s = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s))
            return null;
        return new JSONObject(s);
    }

    public static boolean delFromLogReportAllList(String id) throws Exception {
        boolean isOk = false;
        // Delete needs the stored record, because the list key is rebuilt from its createTime. If
        // the content is blank, nothing is removed or queued and false is returned.
        JSONObject jLogReport = getLogReport(id);
        if (jLogReport != null) {
            String key = getPosKeyRevertCreateTime(jLogReport.optLong("createTime"));
            SortListObject sobj = new SortListObject();
            sobj.setObjid(jLogReport.optString("id"));
            sobj.setKey(key);
            getLogReportListAll().delete(sobj);
            // 清空内容
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(id, null);
            // 添加到索引队列
            addIndexingQue(id);
            isOk = true;
        }
        return isOk;
    }

    public static List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        // An empty id list returns an empty result without a storage call.
        if (ids.size() == 0) return result;
        List<String> lists = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContents(ids);
        // With keepNull set, blank entries become nulls and results stay aligned with ids. For
        // example, ids [a,b,c] with b blank give [A,null,C]. Without it the result is [A,C] and
        // positions shift.
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull) result.add(null);
                continue;
            }
            result.add(new JSONObject(s));
        }
        return result;
    }

    public static void addIndexingQue(String objId) throws Exception {
        AccountLogReportIndexingTask.addTaskQueue(objId);
    }

}

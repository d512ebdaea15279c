/*
 * Stores interaction log entries through the pigeon engine's sorted lists and content store, reads
 * them back as JSON, and queues each saved id for search indexing. The three-argument
 * addInteractionLog builds two levels: a parent list holds sub-list names (for example from
 * getSubListName), and each sub-list holds log ids keyed by action time. Each id maps to a JSON
 * content string. getInteractionLogList walks that tree back out, while the two-argument
 * addInteractionLog writes to one flat list instead. setPigeon must run before any other call,
 * because every method reads the pigeon field.
 */
package net.taltevan.isone.modules.interaction.service;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.InteractionLogIndexingTask;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class InteractionLogService {

    /**
     * Stays null until setPigeon runs; calls made inside the try blocks then print the
     * NullPointerException and give an empty or null result.
     */
    IPigeonEngine pigeon;

    public JSONArray getInteractionLogList(String parentListName) throws Exception {
        JSONArray array = new JSONArray();
        try {

            // 默认获取大的日志列表中的所有id
            ISortList parentList = pigeon.getListFactory().getList(parentListName, true);
            List<SortListObject> parentLt = parentList.getRange(0, -1);
            List<String> ids = Util.getIds(parentLt);
            if (ids != null) {
                for (int i = 0; i < ids.size(); i++) {
                    // Failures are caught per sub-list and per log, so an unreadable list or entry
                    // is printed and skipped while the rest are still collected; the outer catch
                    // returns whatever was gathered before it.
                    try {
                        // 获取小的日志列表中的所有id
                        String subListName = ids.get(i);
                        ISortList subList = pigeon.getListFactory().getList(subListName, true);
                        List<SortListObject> subLt = subList.getRange(0, -1);
                        List<String> subIds = Util.getIds(subLt);
                        if (subIds != null) {
                            for (int j = 0; j < subIds.size(); j++) {
                                try {
                                    // 获取日志列表中的所有日志内容
                                    String logId = subIds.get(j);
                                    JSONObject jInteractionLog = this.getInteractionLog(logId);
                                    // getInteractionLog gives null for a blank id, blank content
                                    // or a body that is not valid JSON, so such entries are left
                                    // out of the array.
                                    if (jInteractionLog != null) {
                                        array.put(jInteractionLog);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * 日志详细内容
     * @param logId
     * @return
     * @throws Exception
     */
    public JSONObject getInteractionLog(String logId) throws Exception {
        try {
            if (StringUtils.isBlank(logId)) {
                return null;
            }
            String s = pigeon.getFlexObjectFactory().getContent(logId);
            if (!StringUtils.isNotBlank(s)) {
                return null;
            }
            // A malformed body makes this constructor throw, and the catch turns that into null
            // like the blank cases, so the declared throws never reaches the caller.
            return new JSONObject(s);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 按动作时间（秒）生成倒序可比较的排序key
     * @return key
     */
    private String getKey(long useDateTime) {
        // Milliseconds are cut to whole seconds, e.g. 1700000000987 becomes 1700000000, so entries
        // from the same second share a key; 11 is passed to CommonTools as the width.
        long time = useDateTime / 1000;
        String key = CommonTools.getRevertComparableString(time, 11);
        return key;
    }

    public void addInteractionLog(String parentListName, String subListName, String content) throws Exception {
        try {

            //保存分类子list到大的list中

            ISortList parentList = pigeon.getListFactory().getList(parentListName, true);
            // The sub-list name is both key and object id, and the existence check stops repeated
            // calls from registering it twice; this runs even when content is blank.
            if (!parentList.isExists(subListName, subListName)) {
                SortListObject sort = new SortListObject();
                sort.setKey(subListName);
                sort.setObjid(subListName);
                parentList.add(sort);
            }

            if (StringUtils.isNotBlank(content)) {
                // Content is parsed before an id is drawn, so invalid JSON is caught and printed
                // before anything is written to the sub-list.
                JSONObject jContent = new JSONObject(content);
                String id = getInteractionLogKey();

                // 保存日志到数据中
                long actionTime = jContent.optLong("lActionTime");
                // optLong gives 0 both when lActionTime is absent and when it is not numeric, so
                // either case is stamped with the current time and written back into the body.
                if (actionTime == 0) {
                    actionTime = System.currentTimeMillis();
                    jContent.put("lActionTime", actionTime);
                }

                // 保存内容id到子list中
                jContent.put("id", id);
                ISortList subList = pigeon.getListFactory().getList(subListName, true);
                SortListObject sort = new SortListObject();
                sort.setKey(getKey(actionTime));
                sort.setObjid(id);
                subList.add(sort);

                pigeon.getFlexObjectFactory().saveContent(id, jContent.toString());

                // 给索引队列添加id以便添加索引
                this.addIndexingQue(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The content string is saved as given, with no parent registration, no added id or
     * lActionTime, a key of the current milliseconds and ids with the initInteractionLog prefix.
     */
    public void addInteractionLog(String listName, String content) throws Exception {
        try {

            //添加到日志列表中
            ISortList subList = pigeon.getListFactory().getList(listName, true);
            String id = getInitInteractionLogKey();

            SortListObject sort = new SortListObject();
            sort.setKey(String.valueOf(System.currentTimeMillis()));
            sort.setObjid(id);
            subList.add(sort);

            pigeon.getFlexObjectFactory().saveContent(id, content);
            // 给索引队列添加id以便添加索引
            this.addIndexingQue(id);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取sortlist
     * @throws Exception
     */
    public ISortList getInitInteractionLogs(String listName) throws Exception {
        return pigeon.getListFactory().getList(listName, true);
    }

    public void addIndexingQue(String objId) throws Exception {
        InteractionLogIndexingTask.addTaskQueue(objId);
    }

    public String getInteractionLogKey() throws Exception {
        return "interactionLog_" + pigeon.getIdGenerator().getId("interactionLog");
    }

    public String getInitInteractionLogKey() throws Exception {
        return "initInteractionLog_" + pigeon.getIdGenerator().getId("initInteractionLog");
    }

    /**
     * Builds the body the three-argument addInteractionLog expects: actionTime holds the text from
     * DateUtil.getLongDate, and lActionTime keeps the raw milliseconds read there for the sort
     * key.
     */
    public JSONObject getInteractionLogContent(String objId, String objType, String logType, String logAction, long actionTime, String info, String exception, String state, String loginId, String u_ip) throws Exception {
        JSONObject logContent = new JSONObject();
        logContent.put("objId", objId);
        logContent.put("objType", objType);
        logContent.put("logType", logType);
        logContent.put("logAction", logAction);
        logContent.put("info", info);
        logContent.put("exception", exception);
        logContent.put("actionTime", DateUtil.getLongDate(actionTime));
        logContent.put("lActionTime", actionTime);
        logContent.put("state", state);
        logContent.put("loginId", loginId);
        logContent.put("u_ip",u_ip);
        return logContent;
    }

    /**
     * 格式日期参考SimpleDateFormat
     *
     * @param listName
     * @param format
     * @return
     * @throws Exception
     */
    public String getSubListName(String listName, String format) throws Exception {
        // With format "yyyyMM", every call in the same month returns the same name, which puts
        // logs into one sub-list per month; an invalid pattern makes SimpleDateFormat throw
        // IllegalArgumentException.
        Timestamp time = new Timestamp(System.currentTimeMillis());
        SimpleDateFormat sdfd = new SimpleDateFormat(format);
        String currDate = sdfd.format(time);
        return listName + currDate;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

}

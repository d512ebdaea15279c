/*
 * Stores email records, the send queue, send logs, email interface definitions, tasks and per-task
 * email records in the pigeon engine. Each record is a JSON string saved by id through the flex
 * object factory, and every kind is also indexed by a named sort list whose entries pair that id
 * with an ordering key. Deleting needs the same key that was used when adding, so it is rebuilt
 * from the stored record. The engine must be injected through setPigeon before any other method
 * runs.
 */
package net.taltevan.isone.modules.email.impl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.email.EmailInterfaceUtil;
import net.taltevan.isone.modules.email.IEmailService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EmailService implements IEmailService {
    /**
     * Shared formatter used only by addTask; sendEmailLog builds its own.
     */
    public SimpleDateFormat dayFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    IPigeonEngine pigeon;

    /**
     * Requires a non-blank subject and fills in a generated id and a default pos when absent,
     * writing both back into jEmail before saving.
     */
    public String addEmail(JSONObject jEmail) throws Exception {
        int pos = jEmail.optInt("pos");
        String id = jEmail.optString("id");
        String title = jEmail.optString("subject");
        if (StringUtils.isBlank(title))
            throw new NullPointerException();
        if (StringUtils.isBlank(id)) {
            id = getNewId();
            jEmail.put("id", id);
        }
        // optInt returns 0 when pos is missing, so both 0 and missing become 100.
        if (pos == 0) {
            jEmail.put("pos", 100);
            pos = 100;
        }
        pigeon.getFlexObjectFactory().saveContent(id, jEmail.toString());
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // The list key is derived from pos at width 10 and is rebuilt the same way in deleteEmail.
        sobj.setKey(CommonTools.getRevertComparableString(pos, 10));
        getEmailList().add(sobj);
        return id;
    }

    public void deleteEmail(String id) throws Exception {
        JSONObject jObj = getEmail(id);
        if (jObj == null)
            return;
        // The key is rebuilt from the stored pos, so the entry is found only if pos still equals
        // the value used in addEmail.
        getEmailList().delete(
                new SortListObject(CommonTools.getRevertComparableString(jObj
                        .getInt("pos"), 10), id));
        pigeon.getFlexObjectFactory().saveContent(id, null);
    }

    public JSONObject getEmail(String id) throws Exception {
        if (StringUtils.isBlank(id))
            return null;
        String s = pigeon.getFlexObjectFactory().getContent(id);
        // Blank content is treated as a missing record.
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        } else {
            return null;
        }
    }

    /**
     * Overwrites the stored content only when an id is present; the list entry and its pos-based
     * key are left as they are.
     */
    public void updateEmail(JSONObject jEmail) throws Exception {
        String id = jEmail.optString("id");
        if (StringUtils.isNotBlank(id)) {
            pigeon.getFlexObjectFactory().saveContent(id, jEmail.toString());
        }
    }

    public ISortList getEmailList() throws Exception {
        return pigeon.getListFactory().getList("EmailList", true);
    }

    /**
     * Returns an empty list at once; otherwise extracts ids with Util.getIds and loads their
     * contents.
     */
    public List<JSONObject> getListData(List<SortListObject> sortList,
                                        boolean keepNull) throws Exception {
        if (sortList.size() == 0) {
            return new Vector<JSONObject>();
        }
        return getListDataByIds(Util.getIds(sortList), keepNull);
    }

    /**
     * 根据 id 列表，获得具体内容列表
     */
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull)
            throws Exception {
        List<JSONObject> result = new Vector<JSONObject>();
        if (ids.size() == 0)
            return result;
        // Contents come back in one batch call; blank strings are dropped, or kept as null when
        // keepNull is set so each id keeps a slot in the result.
        List<String> lists = pigeon.getFlexObjectFactory()
                .getContents(ids);
        for (String s : lists) {
            if (StringUtils.isBlank(s)) {
                if (keepNull)
                    result.add(null);
            } else {
                result.add(new JSONObject(s));
            }
        }
        return result;
    }

    public String getNewId() throws Exception {
        String id = "email_"
                + pigeon.getIdGenerator().getId("EmailList");
        return id;
    }

    /**
     * Like addEmail but for the send queue: a blank toEmail silently skips queuing, there is no
     * subject check, and generated ids use the emailque_ prefix.
     */
    public void sendEmailQue(JSONObject jEmail) throws Exception {
        String toEmail = jEmail.optString("toEmail");
        if (StringUtils.isBlank(toEmail))
            return;
        int pos = jEmail.optInt("pos");
        String id = jEmail.optString("id");
        if (StringUtils.isBlank(id)) {
            id = getNewSMId();
            jEmail.put("id", id);
        }
        if (pos == 0) {
            jEmail.put("pos", 100);
            pos = 100;
        }
        pigeon.getFlexObjectFactory().saveContent(id, jEmail.toString());
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(CommonTools.getRevertComparableString(pos, 10));
        getSendQuePigeonList().add(sobj);
    }

    public void deleteSendQue(String id) throws Exception {
        JSONObject jObj = getSendQue(id);
        if (jObj == null)
            return;
        getSendQuePigeonList().delete(
                new SortListObject(CommonTools.getRevertComparableString(jObj
                        .getInt("pos"), 10), id));
        pigeon.getFlexObjectFactory().saveContent(id, null);
    }

    public JSONObject getSendQue(String id) throws Exception {
        if (StringUtils.isBlank(id))
            return null;
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        } else {
            return null;
        }
    }

    public List<JSONObject> getSendQueList() throws Exception {
        ISortList list = getSendQuePigeonList();
        // keepNull is false, so queue entries whose content is blank are left out.
        return getListData(list.getRange(0, -1), false);
    }

    public ISortList getSendQuePigeonList() throws Exception {
        return pigeon.getListFactory().getList("EmailQue", true);
    }

    public String getNewSMId() throws Exception {
        String id = "emailque_"
                + pigeon.getIdGenerator().getId("EmailQue");
        return id;
    }

    // 发送邮件记录
    public void sendEmailLog(JSONObject jEmail) throws Exception {

        // A fresh formatter per call, separate from the shared field.
        SimpleDateFormat dayFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String id = getNewEmailLogId();
        Date time = new Date();
        String sendTime = dayFormat.format(time);
        // Any id already on jEmail is replaced by a new log id, and sendTime by the current time,
        // directly on the caller's object.
        jEmail.put("id", id);
        jEmail.put("sendTime", sendTime);
        pigeon.getFlexObjectFactory().saveContent(id, jEmail.toString());
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // The key uses the time in tenths of a second at width 11: 1,700,000,000,000 ms gives
        // 17,000,000,000, which fills exactly 11 digits.
        sobj.setKey(CommonTools.getRevertComparableString(
                time.getTime() / 100, 11));
        getEmailLogPigeonList().add(sobj);
    }

    public ISortList getEmailLogPigeonList() throws Exception {
        return pigeon.getListFactory().getList("EmailLog", true);
    }

    public String getNewEmailLogId() throws Exception {
        String id = "emaillog_"
                + pigeon.getIdGenerator()
                .getId("EmailLog");
        return id;
    }

    /**
     * 添加"邮件接口"的数据。
     *
     * @param jEmailInterface
     * @return
     * @throws Exception
     */
    public String addEmailInterface(JSONObject jEmailInterface) throws Exception {
        String id = jEmailInterface.optString("id");
        // A supplied id is kept; otherwise a new emailinterface_ id is generated.
        if (StringUtils.isBlank(id))
            id = getNewEmailInterfaceId();
        jEmailInterface.put("id", id);
        pigeon.getFlexObjectFactory().saveContent(id, jEmailInterface.toString());
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // Every interface entry uses the same fixed key 100 at width 5, so entries differ only by
        // objid; deleteEmailInterface rebuilds that same key.
        sobj.setKey(CommonTools.getComparableString(100L, 5));
        getEmailInterfacePigeonList().add(sobj);
        return id;
    }

    /**
     * 更新"邮件接口"的数据。
     *
     * @param jEmailInterface
     * @throws Exception
     */
    public void updateEmailInterface(JSONObject jEmailInterface) throws Exception {
        String id = jEmailInterface.optString("id");
        // Saves under whatever id the object carries, without touching the list.
        pigeon.getFlexObjectFactory().saveContent(id, jEmailInterface.toString());
    }

    /**
     * 删除"邮件接口"的数据。
     *
     * @param id
     * @throws Exception
     */
    public void deleteEmailInterface(String id) throws Exception {
        JSONObject jObj = getEmailInterface(id);
        if (jObj == null) return;
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(CommonTools.getComparableString(100L, 5));
        getEmailInterfacePigeonList().delete(sobj);
        pigeon.getFlexObjectFactory().saveContent(id, null);
    }

    /**
     * 获得"邮件接口"的数据。
     *
     * @param id
     * @return
     */
    public JSONObject getEmailInterface(String id) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isBlank(s)) return null;
        return new JSONObject(s);
    }

    /**
     * 获得"邮件接口"的列表的ISortList
     */
    public ISortList getEmailInterfacePigeonList() throws Exception {
        return pigeon.getListFactory().getList("EmailInterface", true);
    }

    /**
     * 获得"邮件接口"的Objid
     */
    public String getNewEmailInterfaceId() throws Exception {
        return "emailinterface_" + pigeon.getIdGenerator().getId("EmailInterface");
    }

    /**
     * 增加邮件接口参数。
     *
     * @param EmailInterfaceId
     * @param parameters
     * @throws Exception
     */
    public void addEmailInterfaceParams(String EmailInterfaceId, JSONArray parameters) throws Exception {
        // Loaded and saved through IsoneModulesEngine.emailService rather than this instance; all
        // parameters are added to the loaded object, which is then written back once.
        JSONObject jEmailInterface = IsoneModulesEngine.emailService.getEmailInterface(EmailInterfaceId);
        for (int i = 0; i < parameters.length(); i++) {
            JSONObject jObj = parameters.getJSONObject(i);
            EmailInterfaceUtil.addParameter(jEmailInterface, jObj);
        }
        IsoneModulesEngine.emailService.updateEmailInterface(jEmailInterface);
    }

    /**
     * 删除邮件接口参数。
     *
     * @param EmailInterfaceId
     * @param innerName
     * @throws Exception
     */
    public void deleteEmailInterfaceParams(String EmailInterfaceId, String innerName) throws Exception {
        JSONObject jEmailInterface = IsoneModulesEngine.emailService.getEmailInterface(EmailInterfaceId);
        // Writes back only when removeParameter returns true.
        boolean isOK = EmailInterfaceUtil.removeParameter(jEmailInterface, innerName);
        if (isOK) {
            IsoneModulesEngine.emailService.updateEmailInterface(jEmailInterface);
        }
    }

    /**
     * 增加邮件任务。
     * @param jTask
     * @return
     * @throws Exception
     */
    public String addTask(JSONObject jTask) throws Exception {
        // Always assigns a new id, replacing any id already in jTask, and stamps createTime with
        // the shared formatter.
        String id = getNewTaskId();
        Date time = new Date();
        String createTime = dayFormat.format(time);
        jTask.put("id", id);
        jTask.put("createTime", createTime);
        pigeon.getFlexObjectFactory().saveContent(id, jTask.toString());
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // Ordered by creation time in tenths of a second, the same key scheme as sendEmailLog.
        sobj.setKey(CommonTools.getRevertComparableString(time.getTime() / 100, 11));
        getTaskList().add(sobj);
        return id;
    }

    /**
     * 得到新的邮件任务的id。
     * @return
     * @throws Exception
     */
    public String getNewTaskId() throws Exception {
        return "emailTask_" + pigeon.getIdGenerator().getId("EmailTaskList");
    }

    /**
     * 获取邮件任务。
     * @param id
     * @return
     * @throws Exception
     */
    public JSONObject getTask(String id) throws Exception {
        if (StringUtils.isBlank(id))
            return null;
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        } else {
            return null;
        }
    }

    /**
     * 更新邮件任务。
     * @param jTask
     * @throws Exception
     */
    public void updateTask(JSONObject jTask) throws Exception {
        String id = jTask.optString("id");
        if (StringUtils.isNotBlank(id)) {
            pigeon.getFlexObjectFactory().saveContent(id, jTask.toString());
        }
    }

    /**
     * 获得邮件任务的列表。
     * @return
     * @throws Exception
     */
    public ISortList getTaskList() throws Exception {
        return pigeon.getListFactory().getList("EmailTaskList", true);
    }

    /**
     * 增加任务邮件中间表。
     * @param jTaskSms
     * @throws Exception
     */
    @Override
    public void addTaskEmail(JSONObject jTaskSms) throws Exception {
        String taskId = jTaskSms.optString("taskId");
        // A task id is required because both the record id and its list name are derived from it.
        if (StringUtils.isBlank(taskId))
            throw new NullPointerException();
        // For taskId "emailTask_7" and a generator value of 3, the id is "emailTask_7_email_3" and
        // the entry goes into list "emailTask_7_List".
        String id = getNewTaskEmailId(taskId);
        jTaskSms.put("id", id);
        pigeon.getFlexObjectFactory().saveContent(id, jTaskSms.toString());
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        // The id itself is the sort key, so entries order by id string.
        sobj.setKey(id);
        getTaskEmailList(taskId).add(sobj);
    }

    /**
     * 获得新的任务邮件中间表Id 。
     * @param taskId
     * @return
     * @throws Exception
     */
    public String getNewTaskEmailId(String taskId) throws Exception {
        String preId = taskId + "_email_";
        String listName = taskId + "_List";
        // Each task has its own id counter, named after its list.
        return preId + pigeon.getIdGenerator().getId(listName);
    }

    /**
     * 获取任务邮件中间表。
     * @param id
     * @return
     * @throws Exception
     */

    @Override
    public JSONObject getTaskEmail(String id) throws Exception {
        if (StringUtils.isBlank(id))
            return null;
        String s = pigeon.getFlexObjectFactory().getContent(id);
        if (StringUtils.isNotBlank(s)) {
            return new JSONObject(s);
        } else {
            return null;
        }
    }

    /**
     * 更新任务邮件中间表。
     * @param jTaskSms
     * @throws Exception
     */
    @Override
    public void updateTaskEmail(JSONObject jTaskSms) throws Exception {
        String id = jTaskSms.optString("id");
        // Records without an id are ignored, not created.
        if (StringUtils.isNotBlank(id)) {
            pigeon.getFlexObjectFactory().saveContent(id, jTaskSms.toString());
        }
    }

    /**
     * 获得任务邮件中间表的列表。
     * @param taskId
     * @return
     * @throws Exception
     */
    @Override
    public ISortList getTaskEmailList(String taskId) throws Exception {
        // Each task owns a separate list, named taskId plus _List.
        String listName = taskId + "_List";
        return pigeon.getListFactory().getList(listName, true);
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    /**
     * Must be called before any storage method, since all of them go through this engine.
     */
    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }
}

/*
 * Stores third-party interface log entries in the pigeon engine. Each entry is a JSON object saved
 * as content under a generated ID, and that ID is added to the sorted list ThirdLogModule_ plus
 * the module name, keyed so the newest entries come first. After saving, the ID goes onto the
 * indexing queue when one is set. Readers take a range of IDs from a list and then load each entry
 * by ID. pigeon must be injected through its setter before any call.
 */
package net.taltevan.thirdinterface.log.impl;

import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;
import net.taltevan.thirdinterface.log.IThirdLogService;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalThirdLogService implements IThirdLogService{
    IPigeonEngine pigeon;
    /**
     * Optional; when null, addIndexingQue does nothing and entries are saved without indexing.
     */
    IQueueService queueService;
    public IQueueService getIndexingQueService() {
        return queueService;
    }

    public void setIndexingQueService(IQueueService queueService) {
        this.queueService = queueService;
    }
    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }
    @Override
    public String log(HttpServletRequest request,String userId, String logModule, String logAction, String InterfaceMerchant, String logInfo) throws Exception {
        // A blank module or action stores nothing and returns the string -1 instead of an ID.
        if (StringUtils.isBlank(logModule) ||  StringUtils.isBlank(logAction)) {
            return "-1";
        }
        return syslog(request, userId, logModule, logAction, InterfaceMerchant, logInfo);
    }
    String syslog(HttpServletRequest request, String userId, String logModule, String logAction, String InterfaceMerchant, String logInfo) throws Exception {
        JSONObject jSyslog = new JSONObject();
        // An unknown user gives null here, and the entry then records loginId root and the fixed
        // admin display name below.
        JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
        String id = getNewLogId();
        jSyslog.put("id", id);
        jSyslog.put("logAction", logAction);
        jSyslog.put("userId", userId);
        String loginId = "root";
        String U_name = "管理员";
        if (jUser != null) {
            loginId = jUser.optString("loginId");
            U_name = jUser.optString("realName");
        }

        jSyslog.put("loginId", loginId);
        jSyslog.put("U_name", U_name);
        String ip = "127.0.0.1";
        String merchantId = "";
        String columnId = "";
        if (request != null) {
            String addr = OrderAddHelper.getRequestIP(request);
            if (StringUtils.isNotBlank(addr)) {
                ip = addr;
            }
            String mid = request.getParameter("merchantId");
            if (StringUtils.isNotBlank(mid)) {
                merchantId = mid;
            }
            String col = request.getParameter("columnId");
            if (StringUtils.isNotBlank(col)) {
                columnId = col;
            }
        }
        jSyslog.put("U_IP", ip);
        jSyslog.put("merchantId", merchantId);
        jSyslog.put("columnId", columnId);
        // The InterfaceMerchant argument is stored apart from the merchantId taken from the
        // request parameters.
        jSyslog.put("InterfaceMerchant", InterfaceMerchant);
        jSyslog.put("logInfo", logInfo);
        // actionTime is in milliseconds, while the sort key below is built from a separate clock
        // read in seconds.
        jSyslog.put("actionTime", String.valueOf(System.currentTimeMillis()));

        // newest entries sort first: key is the reversed timestamp in seconds
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id);
        sobj.setKey(CommonTools.getRevertComparableString(System.currentTimeMillis() / 1000, 11));
        // The ID is added to the list before its content is saved. A reader in between can
        // therefore get an ID whose getLog returns null.
        getList(logModule).add(sobj);
        pigeon.getFlexObjectFactory().saveContent(id, jSyslog.toString());

        // Indexing is queued only after the content is saved.
        addIndexingQue(id);

        return id;
    }

    /**
     * Action definitions are looked up under ThirdLogAction_ plus module and action: module M with
     * action A gives the key ThirdLogAction_M_A.
     */
    private JSONObject getLogAction(String logModule, String logAction) throws Exception {
        String logActionKey = "ThirdLogAction_" + logModule + "_" + logAction;
        return getLog(logActionKey);
    }
    @Override
    public JSONObject getLog(String logId) throws Exception {
        // Missing or blank content yields null instead of an exception.
        String s = pigeon.getFlexObjectFactory().getContent(logId);
        if (StringUtils.isBlank(s)) {
            return null;
        }
        return new JSONObject(s);
    }

    public JSONObject getLogType(String logType) throws Exception {
        // Reads the content stored under ThirdLogTyle_ plus the given type.
        String logActionKey = "ThirdLogTyle_" + logType;
        return getLog(logActionKey);
    }
    @Override
    public ISortList getLogList(String logModule) throws Exception {
        // This resolves to the same list as getList for the same module name.
        return getModuleList(logModule);
    }
    @Override
    public List<JSONObject> getLogListData(List<String> objIds) throws Exception {
        return getListDataByIds(objIds, false);
    }

    /**
     * With keepNull true, a blank entry adds a null, so results line up with ids; with false,
     * blank entries are dropped, as getLogListData does. An empty ids list returns at once without
     * calling pigeon.
     */
    private List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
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
    @Override
    public List<JSONObject> getLogTypeList(String logModule) throws Exception {
        // getList adds its own prefix, so for module X the list read is
        // ThirdLogModule_ThirdLogType_X.
        String listName = "ThirdLogType_" + logModule;
        ISortList slist = getList(listName.trim());
        // Reads the whole list, from index 0 to its current size.
        List<SortListObject> lst = slist.getRange(0, (int) slist.getSize());
        Vector<JSONObject> result = new Vector<JSONObject>();
        for (SortListObject sobj : lst) {
            String colId = sobj.getObjid();
            JSONObject jcolumn = getLog(colId);
            // The ID of a missing entry is deleted from the list, but null is still added to the
            // result, so the result is as long as the range read.
            if (jcolumn == null) {
                slist.delete(sobj);
            }
            result.add(jcolumn);
        }
        return result;
    }
    @Override
    public List<JSONObject> getLogActionList(String logActionId) throws Exception {
        // The argument is used as a module name, so the list read is ThirdLogModule_ plus
        // logActionId.
        ISortList slist = getList(logActionId);
        List<SortListObject> lst = slist.getRange(0, (int) slist.getSize());
        Vector<JSONObject> result = new Vector<JSONObject>();
        for (SortListObject sobj : lst) {
            String colId = sobj.getObjid();
            JSONObject jcolumn = getLog(colId);
            if (jcolumn == null) {
                slist.delete(sobj);
            }
            result.add(jcolumn);
        }
        return result;
    }
    @Override
    public  ISortList getList(String logModule) throws Exception {
        String listName = "ThirdLogModule_" + logModule;
        return pigeon.getListFactory().getList(listName, true);
    }

    private  ISortList getModuleList(String module) throws Exception {
        String listName = "ThirdLogModule_" + module;
        return pigeon.getListFactory().getList(listName, true);
    }
    /**
     * IDs are thirdlog_ followed by the next value of the generator's thirdlog counter.
     */
    public String getNewLogId() throws Exception {
        return "thirdlog_" + pigeon.getIdGenerator().getId("thirdlog");
    }
    @Override
    public void addIndexingQue(String objId) throws Exception {
        if (queueService != null) {
            queueService.addQueue(objId);
        }
    }
}

/*
 * Implements ISmsService so that only sending does any work. sendSmsQue hands the message's object
 * map to AdvancedEventBus under the event name "sendSms" and returns an empty string. Every other
 * method either has an empty body or returns null, and none of them throws. The class keeps no
 * state, so any number of instances behave the same.
 */
package net.taltevan.isone.modules.sms.impl;

import java.util.List;

import net.taltevan.isone.modules.order.ordereventbus.impl.AdvancedEventBus;
import net.taltevan.isone.modules.sms.ISmsService;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers of this implementation must accept null from every getter and list method, because none
 * of them reads or stores data.
 */
public class SmsServiceForSaas implements ISmsService {

    /**
     * Does nothing, so a message added here cannot be read back later through getMsg.
     */
    @Deprecated
    @Override
    public void addMsg(JSONObject jMsg) throws Exception {

    }

    @Deprecated
    @Override
    public void deleteMsg(String id) throws Exception {

    }

    /**
     * Always returns null, so code that dereferences the result without a check will throw
     * NullPointerException.
     */
    @Deprecated
    @Override
    public JSONObject getMsg(String id) throws Exception {
        return null;
    }

    @Deprecated
    @Override
    public ISortList getSmsList() throws Exception {
        return null;
    }

    /**
     * Returns null rather than an empty list, whatever sortList and keepNull contain.
     */
    @Deprecated
    @Override
    public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
        return null;
    }

    @Deprecated
    @Override
    public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
        return null;
    }

    @Deprecated
    @Override
    public void updateMsg(JSONObject jMsg) throws Exception {

    }

    /**
     * A null jMsg throws NullPointerException at getObjectMap. The empty string is returned in
     * place of a queue id, so callers cannot track the message through getSendQue.
     */
    @Override
    public String sendSmsQue(JSONObject jMsg) throws Exception {
        // The message leaves this class only as the map from getObjectMap, fired under the name
        // "sendSms". Nothing is stored and no result comes back from the bus.
        AdvancedEventBus.fire("sendSms", jMsg.getObjectMap());
        return "";
    }

    @Deprecated
    @Override
    public void deleteSendQue(String id) throws Exception {

    }

    @Deprecated
    @Override
    public JSONObject getSendQue(String id) throws Exception {
        return null;
    }

    @Deprecated
    @Override
    public List<JSONObject> getSendQueList() throws Exception {
        return null;
    }

    /**
     * Unlike its neighbours this method carries no deprecation mark, yet it also returns null.
     */
    @Override
    public ISortList getSendQuePigeonList() throws Exception {
        return null;
    }

    /**
     * Does nothing, so no send log is recorded and getSmsLog and getSmsLogByKey have nothing to
     * return.
     */
    @Deprecated
    @Override
    public void sendSmsLog(JSONObject jMsg) throws Exception {

    }

    @Deprecated
    @Override
    public JSONObject getSmsLogByKey(String fieldValue) throws Exception {
        return null;
    }

    @Deprecated
    @Override
    public JSONObject getSmsLog(String id) throws Exception {
        return null;
    }

    @Deprecated
    @Override
    public ISortList getSmsLogPigeonList() throws Exception {
        return null;
    }

    /**
     * Returns null rather than a new interface id, and the parameter methods below also do
     * nothing.
     */
    @Deprecated
    @Override
    public String addSmsInterface(JSONObject jSmsInterface) throws Exception {
        return null;
    }

    @Deprecated
    @Override
    public void updateSmsInterface(JSONObject jSmsInterface) throws Exception {

    }

    @Deprecated
    @Override
    public void deleteSmsInterface(String id) throws Exception {

    }

    @Deprecated
    @Override
    public JSONObject getSmsInterface(String id) throws Exception {
        return null;
    }

    @Deprecated
    @Override
    public ISortList getSmsInterfacePigeonList() throws Exception {
        return null;
    }

    @Deprecated
    @Override
    public void addSmsInterfaceParams(String smsInterfaceId, JSONArray parameters) throws Exception {

    }

    @Deprecated
    @Override
    public void deleteSmsInterfaceParams(String smsInterfaceId, String innerName) throws Exception {

    }

    /**
     * Does nothing, so no number is blocked here and getSmsBlackList always returns null.
     */
    @Deprecated
    @Override
    public void addSmsBlackList(JSONObject jSmsBlackList) throws Exception {

    }

    @Deprecated
    @Override
    public void removeSmsBlackList(String id) throws Exception {

    }

    @Deprecated
    @Override
    public JSONObject getSmsBlackList(String userId) throws Exception {
        return null;
    }

    @Deprecated
    @Override
    public ISortList getSmsBlackListPigeonList() throws Exception {
        return null;
    }

    /**
     * Does nothing, so no count is saved and getSmsNum returns null.
     */
    @Deprecated
    @Override
    public void saveSmsNum(JSONObject jSmsNum) throws Exception {

    }

    @Deprecated
    @Override
    public JSONObject getSmsNum(String id) throws Exception {
        return null;
    }

    @Deprecated
    @Override
    public ISortList getSmsNumPigeonList() throws Exception {
        return null;
    }

    /**
     * Returns null rather than a task id, and the task and task-SMS methods that follow keep
     * nothing.
     */
    @Deprecated
    @Override
    public String addTask(JSONObject jTask) throws Exception {
        return null;
    }

    @Deprecated
    @Override
    public JSONObject getTask(String id) throws Exception {
        return null;
    }

    @Deprecated
    @Override
    public void updateTask(JSONObject jTask) throws Exception {

    }

    @Deprecated
    @Override
    public ISortList getTaskList() throws Exception {
        return null;
    }

    @Deprecated
    @Override
    public void addTaskSms(JSONObject jTaskSms) throws Exception {

    }

    @Deprecated
    @Override
    public JSONObject getTaskSms(String id) throws Exception {
        return null;
    }

    @Deprecated
    @Override
    public void updateTaskSms(JSONObject jTaskSms) throws Exception {

    }

    @Deprecated
    @Override
    public ISortList getTaskSmsList(String taskId) throws Exception {
        return null;
    }

    /**
     * Returns null rather than an id, and getSMSNoDelete likewise returns null.
     */
    @Deprecated
    @Override
    public String addSMSNoDelete(JSONObject jSMS) throws Exception {
        return null;
    }

    @Deprecated
    @Override
    public JSONObject getSMSNoDelete(String id) throws Exception {
        return null;
    }
}

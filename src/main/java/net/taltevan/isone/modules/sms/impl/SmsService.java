/*
 * Stores SMS data as JSON strings in the pigeon engine's flex object store, keyed by id. This
 * covers messages, send-queue entries, send logs, gateway interface configs, blacklist entries,
 * number configs, tasks and each task's messages. Most writers save the content first and then add
 * a SortListObject to a named sorted list, with a key built from a position, a timestamp or the
 * id. Deleters rebuild that same key to drop the list entry and then clear the content by saving
 * null. Ids come from the engine's id generator, one counter per list name, with a prefix.
 * sendSmsQue is the entry point for outgoing SMS: it fires an event, applies notice limits, stores
 * the entry and then queues it either in a list or in SmsSendTask.
 */
package net.taltevan.isone.modules.sms.impl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import net.taltevan.isone.commons.Util;
import net.taltevan.isone.lucene.task.SmsLogIndexingTask;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.noticeTrigger.NoticeTriggerUtil;
import net.taltevan.isone.modules.order.ordereventbus.impl.AdvancedEventBus;
import net.taltevan.isone.modules.sms.ISmsService;
import net.taltevan.isone.modules.sms.SmsBlackListService;
import net.taltevan.isone.modules.sms.SmsInterfaceFactory;
import net.taltevan.isone.modules.sms.SmsInterfaceUtil;
import net.taltevan.isone.modules.sms.process.SmsSendTask;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SmsService implements ISmsService {
	
	/**
	 * Shared formatter; SimpleDateFormat is not thread-safe, so formatDay locks on this instance
	 * around each format call.
	 */
	public SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" );

	private String formatDay(Date time) {
		synchronized (dayFormat) {
			return dayFormat.format(time);
		}
	}
	
	/**
	 * Injected through setPigeon; every storage method dereferences it, so it has to be set before
	 * any of them runs.
	 */
	IPigeonEngine pigeon;

	/**
	 * A blank msg throws before anything is stored. A missing id is generated and written back
	 * into the caller's jMsg, and an absent or zero pos becomes 100 in both jMsg and the list key.
	 */
	public void addMsg(JSONObject jMsg) throws Exception {
		int pos = jMsg.optInt("pos");
		String id = jMsg.optString("id");
		String msg = jMsg.optString("msg");
		if( StringUtils.isBlank(msg)){
			throw  new NullPointerException();
		}
		if( StringUtils.isBlank(id) ){
			id = getNewId();
			jMsg.put("id", id);
		}
		if( pos == 0){
			jMsg.put("pos", 100);
			pos = 100;
		}
		pigeon.getFlexObjectFactory().saveContent(id, jMsg.toString());
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		// The key is derived from pos, and deleteMsg later rebuilds it from the stored pos, so the
		// two must agree.
		sobj.setKey(CommonTools.getRevertComparableString(pos,10));
		this.getSmsList().add(sobj);
	}
	
	/**
	 * Rebuilds the list key from the stored pos; if the stored JSON has no pos, getInt throws
	 * before anything is removed. Absent content makes this a no-op.
	 */
	public void deleteMsg(String id) throws Exception {
		String content = pigeon.getFlexObjectFactory().getContent(id);
		if(StringUtils.isBlank(content)){
			return;
		}
		JSONObject jObj = new JSONObject(content);
		this.getSmsList().delete(new SortListObject(CommonTools.getRevertComparableString(jObj.getInt("pos"),10),id));
		pigeon.getFlexObjectFactory().saveContent(id, null );
	}

	public JSONObject getMsg(String id) throws Exception {
		if( StringUtils.isBlank(id)){
			return null;
		}
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if( StringUtils.isNotBlank(s)){
			return new JSONObject(s);
		}
		return null;
	}
	
	/**
	 * Replaces only the content; the list key keeps the pos it was added with, while deleteMsg
	 * rebuilds the key from whatever pos is stored now.
	 */
	public void updateMsg(JSONObject jMsg) throws Exception {
		String id = jMsg.optString("id");
		if( StringUtils.isNotBlank(id) ){
			pigeon.getFlexObjectFactory().saveContent(id, jMsg.toString());
		}
	}

	public ISortList getSmsList() throws Exception {
		return pigeon.getListFactory().getList("MsgList", true);
	}
	
	/**
	 * An empty list returns a fresh empty Vector without touching the store; otherwise the ids are
	 * extracted and loaded by getListDataByIds.
	 */
	public List<JSONObject> getListData(List<SortListObject> sortList, boolean keepNull) throws Exception {
		if(sortList.size() == 0){
			return new Vector<JSONObject>();
		}
		return getListDataByIds(Util.getIds(sortList),keepNull);
	}

	/**
	 * Loads all contents in one batch. Blank contents (deleted objects) become null placeholders
	 * when keepNull is set, so positions line up with ids; otherwise they are dropped. For
	 * example, ids [a,b,c] with b deleted give [A,null,C] or [A,C].
	 */
	public List<JSONObject> getListDataByIds(List<String> ids, boolean keepNull) throws Exception {
		List<JSONObject> result = new Vector<JSONObject>();
		if(ids.size() == 0){
			return result;
		}
		List<String> lists = pigeon.getFlexObjectFactory().getContents(ids);
		for( String s : lists){
			if( StringUtils.isBlank(s)){
				if(keepNull){
					result.add(null);
				}
			}else{
				result.add(new JSONObject(s));
			}
		}
		return result;	
	}
	
	public String getNewId() throws Exception{
		String id =  "sms_" + pigeon.getIdGenerator().getId("MsgList");
		return id;
	}

	/**
	 * Returns null when an event listener throws or the notice limit blocks the send, "" when
	 * phone is blank, and the stored id otherwise.
	 */
	public String sendSmsQue(JSONObject jMsg) throws Exception {
		String phone = jMsg.optString("phone");
		String noticeId = jMsg.optString("noticeId");
		String message = jMsg.optString("message");

		try {
			HashMap ctx = new HashMap();
			ctx.put("noticeId", noticeId);
			ctx.put("mobile", phone);
			ctx.put("message", message);
			// Fired before any checks; any exception aborts the send and returns null, before the
			// notice counter is touched.
			AdvancedEventBus.fire("smsAddQueBefore", ctx);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// With a noticeId, isCanSend gates the send per notice, phone and current date; the send
		// count is bumped only when a phone is present, and before the entry is stored.
		if (StringUtils.isNotBlank(noticeId)) {
			if (!NoticeTriggerUtil.isCanSend(noticeId, phone, NoticeTriggerUtil.getCurDate())) {
				return null;
			}
			if (StringUtils.isNotBlank(phone)) {
				NoticeTriggerUtil.updateSendSmsAmount(noticeId, phone, NoticeTriggerUtil.getCurDate());
			}
		}

		// Reached also after a noticeId check made with a blank phone; the empty string tells
		// callers nothing was queued, as opposed to null for blocked.
		if(StringUtils.isBlank(phone)){
			return "";
		}
		int pos = jMsg.optInt("pos");
		String id = jMsg.optString("id");
		if( StringUtils.isBlank(id) ){
			id = getNewSMId();
			jMsg.put("id", id);
		}
		if( pos == 0){
			jMsg.put("pos", 100);
			pos = 100;
		}
		pigeon.getFlexObjectFactory().saveContent(id, jMsg.toString());
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(CommonTools.getRevertComparableString(pos,10));
		// Without a SaaS id the entry joins the MsgQue list read by getSendQueList; with one it is
		// handed to SmsSendTask and never added to that list.
		if (StringUtils.isBlank(Util.getSaasId()))
		    this.getSendQuePigeonList().add(sobj);
        else
            addSendTask(id);
		return id;
	}
	
	/**
	 * Same key-rebuilding removal as deleteMsg, applied to the MsgQue list.
	 */
	public void deleteSendQue(String id) throws Exception {
		String content = pigeon.getFlexObjectFactory().getContent(id);
		if(StringUtils.isBlank(content)){
			return;
		}
		JSONObject jObj = new JSONObject(content);
		this.getSendQuePigeonList().delete(new SortListObject(CommonTools.getRevertComparableString(jObj.getInt("pos"),10),id));
		pigeon.getFlexObjectFactory().saveContent(id, null );
	}

	public JSONObject getSendQue(String id) throws Exception {
		if( StringUtils.isBlank(id)){
			return null;
		}
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if( StringUtils.isNotBlank(s)){
			return new JSONObject(s);
		}
		return null;
	}
	
	/**
	 * Blank (deleted) contents are dropped because keepNull is false.
	 */
	public List<JSONObject> getSendQueList() throws Exception {
		return getListData(getSendQuePigeonList().getRange(0, -1),false);
	}

	public ISortList getSendQuePigeonList() throws Exception {
		return pigeon.getListFactory().getList("MsgQue", true);
	}
	
	public String getNewSMId() throws Exception{
		String id =  "smsque_" + pigeon.getIdGenerator().getId("MsgQue");
		return id;
	}

	/**
	 * Overwrites any id in jMsg with a fresh log id and stamps sendTime. The list key uses the
	 * millisecond time divided by 100, padded to 11 digits; for example, 9,876,543,210,987 ms
	 * becomes 98,765,432,109.
	 */
	public void sendSmsLog(JSONObject jMsg) throws Exception {
		String id = getNewSmsLogId();
		Date time =new Date();
		String sendTime = formatDay(time);
		jMsg.put("id", id);
		jMsg.put("sendTime", sendTime);
		pigeon.getFlexObjectFactory().saveContent(id, jMsg.toString());
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(CommonTools.getRevertComparableString(time.getTime()/100,11));
		getSmsLogPigeonList().add(sobj);
		//queue the log for lucene indexing
		SmsLogIndexingTask.addTaskQueue(id);
		// Runs after the log is saved, so a lookup through getSmsLogByKey finds stored content.
		if(StringUtils.isNotBlank(jMsg.optString("extendedId"))){
			addBillField(jMsg.optString("extendedId"), jMsg.optString("id"));
		}
	}
	
	/**
	 * Stores a pointer object {"id": logId} under the normalized key. fieldValue is returned
	 * unchanged whether or not anything was saved.
	 */
	public String addBillField(String fieldValue, String logId) throws Exception{
		
		if(StringUtils.isNotBlank(fieldValue) && StringUtils.isNotBlank(logId)){
			JSONObject jSmsId = new JSONObject();
			jSmsId.put("id", logId);
			String key = getRealSmsIdKey(fieldValue);
			pigeon.getFlexObjectFactory().saveContent(key, jSmsId.toString());
		}
		return fieldValue;
	}
    
    /**
     * Normalizes by trimming, lowercasing and turning commas into underscores, so " AB,12 " maps
     * to "smsLogIdKey_ab_12". A null skey throws, so callers check for blank first.
     */
    public String getRealSmsIdKey(String skey) throws Exception{
    	skey = skey.trim();
    	skey = skey.toLowerCase();
    	skey = skey.replaceAll(",", "_");
    	return "smsLogIdKey_"+skey;
    }
    
    /**
     * Two-step lookup, first the pointer and then the log it names; a missing pointer, a pointer
     * without an id, or a missing log each yield null.
     */
    public JSONObject getSmsLogByKey(String skey) throws Exception {
		if (StringUtils.isBlank(skey)) {
			return null;
		}	
		String jSmsId = pigeon.getFlexObjectFactory().getContent(getRealSmsIdKey(skey));

		if(StringUtils.isBlank(jSmsId)){
			return null;
		}else{
			JSONObject obj = new JSONObject(jSmsId);
			if(StringUtils.isBlank(obj.optString("id"))){
				return null;
			}
			return getSmsLog(obj.optString("id"));
		}
	}

	public JSONObject getSmsLog(String id) throws Exception {
				
		if( StringUtils.isBlank(id)){
			return null;
		}
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if( StringUtils.isNotBlank(s)){
			return new JSONObject(s);
		}
		return null;
	}

	public ISortList getSmsLogPigeonList() throws Exception {
		return pigeon.getListFactory().getList("MsgLog", true);
	}

	public String getNewSmsLogId() throws Exception{
		String id =  "smslog_" + pigeon.getIdGenerator().getId("MsgLog");
		return id;
	}
	
	/**
	 * Every interface gets the same fixed key, so order within the list is decided by the list
	 * itself. The id is written back into jSmsInterface even when it was supplied.
	 */
	public String addSmsInterface(JSONObject jSmsInterface) throws Exception {
		String id = jSmsInterface.optString("id");
		if( StringUtils.isBlank(id) ){
			id = getNewSmsInterfaceId();
		}
		jSmsInterface.put("id", id);
		pigeon.getFlexObjectFactory().saveContent(id, jSmsInterface.toString());
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(CommonTools.getComparableString(100, 5));
		this.getSmsInterfacePigeonList().add(sobj);
		return id;	
	}

	public void updateSmsInterface(JSONObject jSmsInterface) throws Exception {
		String id = jSmsInterface.optString("id");
		pigeon.getFlexObjectFactory().saveContent(id, jSmsInterface.toString());
	}
	
	/**
	 * Rebuilds the same fixed key used by addSmsInterface; unknown ids return early.
	 */
	public void deleteSmsInterface(String id) throws Exception {
		JSONObject jObj = getSmsInterface(id);
		if( jObj == null ){
			return;
		}
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(CommonTools.getComparableString(100, 5));
		this.getSmsInterfacePigeonList().delete(sobj);
		pigeon.getFlexObjectFactory().saveContent(id, null );
	}
	
	/**
	 * Unlike the other getters, this does not check for a blank id before reading the store.
	 */
	public JSONObject getSmsInterface(String id) throws Exception {
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if(StringUtils.isBlank(s)){
			return null;
		}
		return new JSONObject(s);
	}

	public ISortList getSmsInterfacePigeonList() throws Exception {
		return pigeon.getListFactory().getList("SmsInterface",true);
	}

	public String getNewSmsInterfaceId() throws Exception{
		String id =  "smsinterface_" + pigeon.getIdGenerator().getId("SmsInterface");
		return id;
	}
	
	/**
	 * Reads and saves through the shared IsoneModulesEngine.sms instance rather than this object,
	 * applying each parameter in array order and then saving once.
	 */
	public void addSmsInterfaceParams(String smsInterfaceId,JSONArray parameters) throws Exception{
		JSONObject jSmsInterface = IsoneModulesEngine.sms.getSmsInterface(smsInterfaceId);
		for ( int i=0;i<parameters.length();i++) {
			JSONObject jObj = parameters.getJSONObject(i);
			SmsInterfaceUtil.addParameter(jSmsInterface, jObj);
		}
		IsoneModulesEngine.sms.updateSmsInterface(jSmsInterface);
	}
	
	/**
	 * Saves only when removeParameter reports that it removed something.
	 */
	public void deleteSmsInterfaceParams(String smsInterfaceId, String innerName) throws Exception{
		
		JSONObject jSmsInterface = IsoneModulesEngine.sms.getSmsInterface(smsInterfaceId);
		boolean isOK = SmsInterfaceUtil.removeParameter(jSmsInterface, innerName);
		if(isOK){
			IsoneModulesEngine.sms.updateSmsInterface(jSmsInterface);
		}
	}
	
	/**
	 * The id comes straight from userId with no counter, so each user has at most one blacklist
	 * record.
	 */
	public String getNewSmsBlackListId(String userId) throws Exception{
		String id =  "smsblacklist_" + userId;
		return id;
	}
	
	/**
	 * Keeps the in-memory blacklist map in step with storage. If user u1 was stored with phone 111
	 * and now sends 222, the map loses 111 and gains 222, and smsblacklist_u1 is overwritten.
	 */
	public void addSmsBlackList(JSONObject jSmsBlackList) throws Exception {
		String userId = jSmsBlackList.optString("userId");
		String mobilePhone = jSmsBlackList.optString("mobilePhone");
		if( StringUtils.isBlank(mobilePhone)){
			throw  new NullPointerException();
		}
		String oldContent = pigeon.getFlexObjectFactory().getContent(getNewSmsBlackListId(userId));
		if (StringUtils.isNotBlank(oldContent)) {
			String oldPhone = new JSONObject(oldContent).optString("mobilePhone");
			if (StringUtils.isNotBlank(oldPhone) && !oldPhone.equals(mobilePhone)) {
				SmsBlackListService.getBlackList().remove(oldPhone);
			}
		}
		SmsBlackListService.getBlackList().put(mobilePhone, true);
		String id = getNewSmsBlackListId(userId);
		jSmsBlackList.put("id", id);
		pigeon.getFlexObjectFactory().saveContent(id, jSmsBlackList.toString());
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		// The key equals the id, so removeSmsBlackList can rebuild it from the id alone.
		sobj.setKey(id);
		getSmsBlackListPigeonList().add(sobj);
	}
	
	/**
	 * Takes the stored record id (smsblacklist_ plus the user id), whereas getSmsBlackList takes
	 * the bare userId. The phone leaves the map before the list entry and content are cleared.
	 */
	public void removeSmsBlackList(String id) throws Exception {
		String content = pigeon.getFlexObjectFactory().getContent(id);
		if(StringUtils.isBlank(content)){
			return;
		}
		JSONObject jObj = new JSONObject(content);
		String mobilePhone = jObj.optString("mobilePhone");
		SmsBlackListService.getBlackList().remove(mobilePhone);
		getSmsBlackListPigeonList().delete(new SortListObject(id,id));
		pigeon.getFlexObjectFactory().saveContent(id, null );
	}
	
	public JSONObject getSmsBlackList(String userId) throws Exception {
		if( StringUtils.isBlank(userId)){
			return null;
		}
		String id = getNewSmsBlackListId(userId);
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if( StringUtils.isNotBlank(s)){
			return new JSONObject(s);
		}
		return null;
	}
	
	public ISortList getSmsBlackListPigeonList() throws Exception {
		return pigeon.getListFactory().getList("SmsBlackList", true);
	}
	
	public String getSmsNumId() throws Exception{
		String id =  "smsnum_" + pigeon.getIdGenerator().getId("SmsNumList");
		return id;
	}
	
	/**
	 * A list entry is added only on first save, when id is blank; later saves just overwrite
	 * content. The number map is refreshed after the content is saved so it sees the new values.
	 */
	public void saveSmsNum(JSONObject jSmsNum) throws Exception{
		String id = jSmsNum.optString("id");
		if( StringUtils.isBlank(id)){
			id = getSmsNumId();
			jSmsNum.put("id", id);
			SortListObject sobj = new SortListObject();
			sobj.setObjid(id);
			sobj.setKey(id);
			getSmsNumPigeonList().add(sobj);
		}
		pigeon.getFlexObjectFactory().saveContent(id, jSmsNum.toString());
		SmsInterfaceFactory.updateNumMap();
	}
	
	public JSONObject getSmsNum(String id) throws Exception{
		if(StringUtils.isBlank(id)){
			return null;
		}
		String jSmsNum = pigeon.getFlexObjectFactory().getContent(id);
		if( StringUtils.isNotBlank(jSmsNum)){
			return new JSONObject(jSmsNum);
		}
		return null;
	}
	
	public ISortList getSmsNumPigeonList() throws Exception{
		return pigeon.getListFactory().getList("SmsNumList", true);
	}

	/**
	 * Same pattern as sendSmsLog: a fresh id, a createTime stamp and a time-derived list key.
	 */
	public String addTask(JSONObject jTask) throws Exception {
		String id = getNewTaskId();
		Date time =new Date();
		String createTime = formatDay(time);
		jTask.put("id", id);
		jTask.put("createTime", createTime);
		pigeon.getFlexObjectFactory().saveContent(id, jTask.toString());
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(CommonTools.getRevertComparableString(time.getTime()/100,11));
		this.getTaskList().add(sobj);
		return id;
	}

	public String getNewTaskId() throws Exception {
		String id = "task_" + pigeon.getIdGenerator().getId("TaskList");
		return id;
	}

	public JSONObject getTask(String id) throws Exception {
		if( StringUtils.isBlank(id)){
			return null;
		}
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if( StringUtils.isNotBlank(s)){
			return new JSONObject(s);
		}
		return null;
	}

	public void updateTask(JSONObject jTask) throws Exception {
		String id = jTask.optString("id");
		if( StringUtils.isNotBlank(id) ){
			pigeon.getFlexObjectFactory().saveContent(id, jTask.toString());
		}

	}

	public ISortList getTaskList() throws Exception {
		return pigeon.getListFactory().getList("TaskList", true);
	}

	/**
	 * Each task has its own list and id counter named taskId plus "_List". For taskId task_7, the
	 * list is task_7_List and ids look like task_7_sms_3. A blank taskId throws before anything is
	 * stored.
	 */
	public void addTaskSms(JSONObject jTaskSms) throws Exception {
		String taskId = jTaskSms.optString("taskId");
		if(StringUtils.isBlank(taskId)){
			throw  new NullPointerException();
		}
		String id = getNewTaskSmsId(taskId);
		jTaskSms.put("id", id);
		pigeon.getFlexObjectFactory().saveContent(id, jTaskSms.toString());
		SortListObject sobj = new SortListObject();
		sobj.setObjid(id);
		sobj.setKey(id);
		this.getTaskSmsList(taskId).add(sobj);	
	}

	public String getNewTaskSmsId(String taskId) throws Exception {
		String preId = taskId + "_sms_";
		String listName = taskId + "_List";
		String id = preId + pigeon.getIdGenerator().getId(listName);
		return id;
	}

	public JSONObject getTaskSms(String id) throws Exception {
		if( StringUtils.isBlank(id)){
			return null;
		}
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if( StringUtils.isNotBlank(s)){
			return new JSONObject(s);
		}
		return null;
	}

	public void updateTaskSms(JSONObject jTaskSms) throws Exception {
		String id = jTaskSms.optString("id");
		if( StringUtils.isNotBlank(id) ){
			pigeon.getFlexObjectFactory().saveContent(id, jTaskSms.toString());
		}		
	}

	/**
	 * The list name must match the counter name used in getNewTaskSmsId.
	 */
	public ISortList getTaskSmsList(String taskId) throws Exception {
		String listName = taskId + "_List";
		return pigeon.getListFactory().getList(listName, true);
	}

	/**
	 * Requires phone, aliasCode and loginId, returning "" otherwise; packId may be blank. The
	 * record is stored only as content, with no list entry, and repeat saves for the same
	 * combination overwrite it.
	 */
	public String addSMSNoDelete(JSONObject jSMS) throws Exception {
		String phone = jSMS.optString("phone");
		String aliasCode = jSMS.optString("aliasCode");
		String loginId = jSMS.optString("loginId");
		String packId = jSMS.optString("packId");
		if(StringUtils.isBlank(phone) || StringUtils.isBlank(aliasCode) || StringUtils.isBlank(loginId)){
			return "";
		}
		String his_id= jSMS.optString("his_id");
		if( StringUtils.isBlank(his_id) ){
			his_id = getNewSMSIdNoDelete(aliasCode, loginId, packId);
			jSMS.put("his_id", his_id);
		}
		pigeon.getFlexObjectFactory().saveContent(his_id, jSMS.toString());
		return his_id;
		
	}

	public JSONObject getSMSNoDelete(String id) throws Exception {
		if( StringUtils.isBlank(id)){
			return null;
		}
		String s = pigeon.getFlexObjectFactory().getContent(id);
		if( StringUtils.isNotBlank(s)){
			return new JSONObject(s);
		}
		return null;
		
	}

	/**
	 * Parts are joined without separators; for example, aliasCode "a1", loginId "b" and a blank
	 * packId give "sms_a1bhistory".
	 */
	public String getNewSMSIdNoDelete(String aliasCode, String loginId, String packId)
			throws Exception {
		String id = "sms_" + aliasCode + loginId + packId + "history";
		return id;
	}
	
	public IPigeonEngine getPigeon() {
		return pigeon;
	}

	public void setPigeon(IPigeonEngine pigeon) {
		this.pigeon = pigeon;
	}

    /**
     * Used by sendSmsQue when a SaaS id is present; the id is queued for SmsSendTask instead of
     * being listed in MsgQue.
     */
    void addSendTask(String id) throws Exception
    {
        SmsSendTask.addTaskQueue(id);
    }
}

package net.taltevan.isone.modules.sms;

import java.util.List;

import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Storage facade for SMS data. Each ISortList getter returns a pigeon list whose object ids are
 * resolved through the matching get method, as SmsBlackListService and SmsInterfaceFactory do.
 */
public interface ISmsService {
	
	public void addMsg(JSONObject jMsg) throws Exception;	
	public void deleteMsg(String msgId) throws Exception;	
	public JSONObject getMsg(String msgId) throws Exception;	
	public ISortList getSmsList() throws Exception;	
	/**
	 * 根据List里的唯一值取得对应的值
	 */
	public List<JSONObject> getListData(List<SortListObject> lsobjs,boolean isInitExt) throws Exception;
	/**
	 * 根据List里的唯一值取得对应的值
	 */
	public List<JSONObject> getListDataByIds(List<String> ids,boolean isInitExt) throws Exception;
	/**
	 * 修改信息(没有索引的值)
	 */
	public void updateMsg(JSONObject jMsg) throws Exception;
	
	
	
	/**
	 * 发送队列
	 */
	public String sendSmsQue(JSONObject jQue) throws Exception;	
	public void deleteSendQue(String queId) throws Exception;	
	public JSONObject getSendQue(String queId) throws Exception;	
	public List<JSONObject> getSendQueList() throws Exception;	
	/**
	 * Unlike getSendQueList, this returns the raw list of ids, not the resolved objects.
	 */
	public ISortList getSendQuePigeonList() throws Exception;

	
	/**
	 * 发送日志
	 */
	public void sendSmsLog(JSONObject jLog) throws Exception;	
	public JSONObject getSmsLogByKey(String key) throws Exception;	
	public JSONObject getSmsLog(String logId) throws Exception;	
	public ISortList getSmsLogPigeonList() throws Exception;
		
	/**
	 * 增加短信访问接口
	 * @param jInterface
	 * @throws Exception
	 */
	public String addSmsInterface(JSONObject jInterface) throws Exception;
	
	/**
	 * 修改
	 * @param jInterface
	 * @throws Exception
	 */
	public void updateSmsInterface(JSONObject jInterface) throws Exception;
	
	/**
	 * 根据接口id进行删除
	 * @param interfaceId
	 */
	public void deleteSmsInterface(String interfaceId) throws Exception;
	
	
	/**
	 * 根据Id返回数据
	 * @param interfaceId
	 * @throws Exception
	 */
	
	public JSONObject getSmsInterface(String interfaceId) throws Exception;
	
	/**
	 * 取得短信接口列表
	 * @throws Exception
	 */
	public ISortList getSmsInterfacePigeonList() throws Exception;
	
	/**
	 * 增加短信参数接口
	 * @param interfaceId
	 * @param jInterface
	 * @throws Exception
	 */
	public void addSmsInterfaceParams(String interfaceId,JSONArray jInterface) throws Exception;
	
	/**
	 * 移除参数接口
	 * @param interfaceId
	 * @param innerName
	 * @throws Exception
	 */
	public void deleteSmsInterfaceParams(String interfaceId,String innerName) throws Exception;
	
	/**
	 * 增加短信黑名单
	 * @param jSmsInterfaceBlackList
	 * @throws Exception
	 */
	public void addSmsBlackList(JSONObject jSmsInterfaceBlackList) throws Exception;	
	
	/**
	 * 移除短信黑名单
	 * @param blackId
	 * @throws Exception
	 */
	public void removeSmsBlackList(String blackId) throws Exception;	
	
	/**
	 * 取得短信黑名单
	 * @param blackId
	 * @throws Exception
	 */
	public JSONObject getSmsBlackList(String blackId) throws Exception;	
	
	/**
	 * Object ids here are blacklist ids for getSmsBlackList. SmsBlackListService reads them once
	 * and caches the phone numbers.
	 */
	public ISortList getSmsBlackListPigeonList() throws Exception;
	
	/**
	 * SmsInterfaceFactory caches the number table and reloads it only after updateNumMap clears
	 * that cache.
	 */
	public void saveSmsNum(JSONObject jSmsInterfaceNum) throws Exception;
	
	/**
	 * SmsInterfaceFactory calls this with object ids taken from getSmsNumPigeonList.
	 */
	public JSONObject getSmsNum(String phoneNum) throws Exception;
	
	public ISortList getSmsNumPigeonList() throws Exception;
		
	/**
	 * 增加短信发送任务
	 * @param jTask
	 * @throws Exception
	 */
	public String addTask(JSONObject jTask) throws Exception;	
	
	/**
	 * 根据Id取得任务
	 * @param taskId
	 * @throws Exception
	 */
	public JSONObject getTask(String taskId) throws Exception;	
	
	/**
	 * 修改任务表
	 * @param jTask
	 */
	public void updateTask( JSONObject jTask) throws Exception;
	
	public ISortList getTaskList() throws Exception;
	
	/**
	 * 增加任务短息信息
	 * @param jTaskSms
	 * @throws Exception
	 */
	public void addTaskSms(JSONObject jTaskSms) throws Exception;	
	
	/**
	 * 取得短信任务批次
	 * @param taskSmsId
	 * @throws Exception
	 */
	public JSONObject getTaskSms(String taskSmsId) throws Exception;	
	
	/**
	 * 修改任务短息 
	 * @param jTaskSms
	 * @throws Exception
	 */
	public void updateTaskSms(JSONObject jTaskSms) throws Exception;	
	
	/**
	 * Lists the task SMS batches belonging to one task id.
	 */
	public ISortList getTaskSmsList(String TaskId) throws Exception;
	
	/**
	 * 增加不删的短息信
	 * @param jSms
	 * @throws Exception
	 */
	public String addSMSNoDelete(JSONObject jSms) throws Exception;
	
	/**
	 * 根据ID取得不删除短信
	 * @param phone
	 * @throws Exception
	 */
	public JSONObject getSMSNoDelete(String phone) throws Exception;
	
}

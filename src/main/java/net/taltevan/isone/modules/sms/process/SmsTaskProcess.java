/*
 * Sends scheduled SMS tasks whose scheduled time has passed. A date queue holds records keyed by
 * time strings, and each record lists the task ids due at that time. For each pending task, the
 * method loads its SMS entries and groups them in chunks of 100. Inside a chunk, entries with the
 * same message as the first entry are merged into one send to a comma-separated list of numbers,
 * and entries with any other message are sent one by one. Handled task ids, and then the whole
 * time record, are removed from the queue.
 */
package net.taltevan.isone.modules.sms.process;

import java.sql.Timestamp;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class SmsTaskProcess {
	
	public static boolean isRunning = false;
	public static final String LOCK_KEY ="SmsTaskProcess";

	/**
	 * Format of both the queue record keys and the current-time string they are compared with.
	 */
	public static final String dayFormat = "yyyyMMddHHmmss";
	
	private static Log log = LogFactory.getLog(SmsTaskProcess.class);

	public static void run(String[] args)throws Exception{
		
		// As in the other processes, a run that finds the flag set returns before the try, leaving
		// the flag alone.
		synchronized (LOCK_KEY){
			if (isRunning) return;
			isRunning = true;
		}
		String queueType = "smsTask";
        try {	
			// Formatting the current time and parsing it back drops milliseconds, so it compares
			// to the second with the record keys.
			String yyyyMMddHHmmss = DateUtil.getStringDate(new Timestamp(System.currentTimeMillis()), dayFormat);
			
			// No queue for this type means nothing is due.
			ISortList allList =  IsoneModulesEngine.dateQueueService.getQueueRecordList(queueType);
			if(allList == null){
				return;
			}
			// Each record's object id is its scheduled time in yyyyMMddHHmmss form.
			List<SortListObject> alst = allList.getRange(0, (int) allList.getSize());
			for(int z = 0; z < alst.size();z++){
				SortListObject allQueObj = alst.get(z);
				String strQueTime = allQueObj.getObjid();
				Timestamp queTimeTemp = DateUtil.getDateTimeFormatByString(strQueTime, dayFormat);
				Timestamp now = DateUtil.getDateTimeFormatByString(yyyyMMddHHmmss, dayFormat);
				// The loop stops at the first record later than now, so records after it wait for
				// a later run.
				if(queTimeTemp.after(now)){
					break;
				}
				// A missing list leaves the time record in place.
				ISortList sList = IsoneModulesEngine.dateQueueService.getList(queueType, strQueTime);
				if(sList != null){
					List<SortListObject> lst = sList.getRange(0, (int) sList.getSize());
					for (SortListObject sObj : lst) {
						try {
							String taskId = sObj.getObjid();
							JSONObject jTask = IsoneModulesEngine.sms.getTask(taskId);
							String status = jTask.optString("status");
							// Only tasks whose trimmed status is "0" are sent; other tasks are
							// still removed from the time list below.
							if(!"0".equals(status.trim())){
								continue;
							}
							ISortList smsList =  IsoneModulesEngine.sms.getTaskSmsList(taskId);
							List<SortListObject> slo = smsList.getRange(0, (int) smsList.getSize());
							// Loads the task's SMS entries as JSON objects holding id, phone and
							// message.
							List<JSONObject> list = IsoneModulesEngine.sms.getListData(slo,false);
							JSONArray jsonArray = new JSONArray();
							//将发送短信的用户手机号集合，每一百个数据，汇总成一条新的数据集合，用于组装成一条新的数据进行发送短信
							int num = (list.size()+100 - 1) / 100;
							// Chunks are ceil(size/100): 250 entries give 3 chunks, starting at 0,
							// 100 and 200, and an empty list gives none.
							for(int j=0;j<num;j++){
								int firstNum = 100*j;
								// The first entry in each chunk sets the message that entries are
								// merged on, and carries the merged send.
								JSONObject msgFirst = list.get(firstNum);
								String messageFirst = msgFirst.optString("message");
								StringBuffer phoneStr = new StringBuffer();
								phoneStr.append(msgFirst.optString("phone"));
								//用于存放组装成的一条数据中包含了哪些数据id
								JSONObject ids = new JSONObject();
								ids.put(msgFirst.optString("id"),msgFirst.optString("phone"));
								int iCount=0;
								// The last chunk takes the remainder: for 250 entries it holds 250
								// - 200 = 50.
								if((num-1)==j){
									iCount = list.size()-firstNum;
								}else{
									iCount = 100;
								}
								// Scans the whole chunk, including its first entry, which is
								// already in the phone list and id map.
								for(int i=firstNum;i<firstNum+iCount;i++){
									JSONObject jsonObject = list.get(i);
									if(jsonObject != null){
										String message = jsonObject.optString("message");
										// A same-message entry with a blank phone is neither
										// merged nor sent.
										if(message.equals(messageFirst)){
											if(i==firstNum){
											}else if(StringUtils.isNotBlank(jsonObject.optString("phone"))){
												phoneStr.append(","+jsonObject.optString("phone"));
												ids.put(jsonObject.optString("id"),jsonObject.optString("phone"));
											}
										}else{
											// An entry with a different message is sent at once on
											// its own and is not in the merged phone list.
											boolean isSend = IsoneModulesEngine.smsContext.sendSms(jsonObject);
											if (!isSend) {
												Exception e = new Exception("手机号码'" + jsonObject.optString("phone") +"'发送的消息'" + jsonObject.optString("message") + "'失败");
												e.printStackTrace();
											}
										}
									}
								}
								// Overwrites the first entry's phone with the joined numbers and
								// records, in allids, each merged entry id against its phone.
								msgFirst.put("phone",phoneStr.toString());
								msgFirst.put("allids",ids);
								jsonArray.put(msgFirst);
							}
							// Merged sends go out only after every chunk has been built.
							for(int k=0;k<jsonArray.length();k++){
								JSONObject jMsgPhones = jsonArray.optJSONObject(k);
								boolean isSend = IsoneModulesEngine.smsContext.sendSms(jMsgPhones);
								if (!isSend) {
									Exception e = new Exception("手机号码'" + jMsgPhones.optString("phone") +"'发送的消息'" + jMsgPhones.optString("message") + "'失败");
									e.printStackTrace();
								}
							}
						}catch (Exception e){
							System.out.println("SmsTaskProcess doSendSmsTask error");
							e.printStackTrace();
						}
						// Removes the task from the time list whether or not sending threw, so a
						// task is not retried on a later run.
						IsoneModulesEngine.dateQueueService.getList(queueType, strQueTime).delete(sObj);
					}
					// Runs after every task in the list is handled.
					IsoneModulesEngine.dateQueueService.removeQueueRecord(queueType, strQueTime);
				    System.out.println("net.taltevan.isone.modules.sms.process.SmsTaskProcess is ok!");
				}
			}
        }catch(Exception e){
            e.printStackTrace();
            log.error(e);
        } finally {
			// Clears the flag even when an exception ended the run.
			synchronized (LOCK_KEY) {
				isRunning = false;
			}
		}
    }
	
	
}

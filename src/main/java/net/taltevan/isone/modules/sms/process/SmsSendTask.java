/*
 * A job-engine task that sends queued SMS entries named by a comma-separated id list. addTaskQueue
 * builds the task and submits it to the SMS task runner. exec later looks up each id in the send
 * queue and sends it immediately.
 */
package net.taltevan.isone.modules.sms.process;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class SmsSendTask implements ITask {
	private static Log log = LogFactory.getLog(SmsSendTask.class);
	private String objIds;
	/**
	 * The id list is kept as given and also returned by getParams.
	 */
	@Override
	public void init(String objIds) throws Exception {
		this.objIds = objIds;
	}

	@Override
	public String getParams() throws Exception {
		return objIds;
	}
	
	/**
	 * A blank id list submits nothing.
	 */
	public static void addTaskQueue(String objIds) throws Exception{
		if(StringUtils.isBlank(objIds)){
			return;
		}
		SmsSendTask task = new SmsSendTask();
		task.init(objIds);
		// The second argument passed to the runner is 0L.
		IsoneJobsEngine.smsTaskRunner.submit(task, 0L);
	}
	
	/**
	 * The catch sits outside the loop, so an exception on one id stops the ids after it.
	 */
	@Override
	public void exec() throws Exception {
        try {
        	if(StringUtils.isBlank(objIds)){
        		return;
        	}
        	// For example, "a,b" sends the queued entries a and b in that order.
        	String[] ids = objIds.split(",");
        	for(String id : ids){
        		// The queue entry is read but not deleted here.
        		JSONObject sendObject = IsoneModulesEngine.sms.getSendQue(id);
        		String message = sendObject.optString("message");
				String phone = sendObject.optString("phone");
				boolean isSend = IsoneModulesEngine.smsContext.quickSendSms(sendObject);
				if(!isSend){
					log.error("手机号码'" + phone + "'发送的消息'" + message + "'失败");
				}
        	}
        }catch(Exception e){
            // Errors are printed and logged, never rethrown to the job engine.
            e.printStackTrace();
            log.error(e);
        }
	}

}

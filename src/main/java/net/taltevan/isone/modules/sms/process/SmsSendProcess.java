/*
 * Sends up to one batch of queued SMS per run, removing each entry from the send queue after its
 * attempt. A static flag under a lock keeps runs from overlapping. Failed sends are reported but
 * not queued again.
 */
package net.taltevan.isone.modules.sms.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class SmsSendProcess {

	public static boolean isRunning = false;
	public static final String LOCK_KEY ="SmsSendProcess";

	private static Log log = LogFactory.getLog(SmsSendProcess.class);

    public static void run(String[] args)throws Exception{

		// A run that finds the flag set returns before the try block, so it never reaches the
		// finally that clears another run's flag.
		synchronized (LOCK_KEY){
			if (isRunning) return;
			isRunning = true;
		}
		try {
			ISortList sortList =  IsoneModulesEngine.sms.getSendQuePigeonList();
			// An empty queue returns early, and the finally block still clears the flag.
			if(sortList.getSize()==0){
				return;
			}
			// Only the range 0 to 500 is read, so a larger queue is drained over several runs.
			List<SortListObject> list = sortList.getRange(0, 500);
			List<JSONObject> sendList = IsoneModulesEngine.sms.getListData(list,false);
			for(JSONObject sendObject : sendList){
				String message = sendObject.optString("message");
				String phone = sendObject.optString("phone");
				boolean isSend = IsoneModulesEngine.smsContext.quickSendSms(sendObject);
				// Deleting before checking the result means a failed message is dropped rather
				// than retried.
				IsoneModulesEngine.sms.deleteSendQue(sendObject.optString("id"));
				if(!isSend){
					Exception e = new Exception("手机号码'" + phone + "'发送的消息'" + message + "'失败");
					e.printStackTrace();
				}
			}
			System.out.println("ha ha....Luckily send sms ok...");
		}catch(Exception e){
            e.printStackTrace();
            log.error(e);
        } finally {
			// Runs even after an exception, so a failed run never leaves the job locked.
			synchronized (LOCK_KEY) {
				isRunning = false;
			}
		}
    }

}

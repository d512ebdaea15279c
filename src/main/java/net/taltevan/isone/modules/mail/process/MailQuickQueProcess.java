/*
 * Sends the queued quick mails the same way the normal queue does, but reads mailQuickSendService
 * and the stored flag "mailQuickQueProcessTig". Each peeked batch of up to 100 ids is loaded,
 * converted, sent and removed from the queue. Failed mails that have a stored record are re-queued
 * with a higher retryCount. The loop repeats until the queue is empty. The isRunning flag and the
 * stored flag are both reset in the finally block.
 */
package net.taltevan.isone.modules.mail.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.mail.MailUtil;
import net.taltevan.isone.modules.mail.SendMail;
import net.taltevan.isone.modules.mail.bean.MailBean;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.tuckey.web.filters.urlrewrite.utils.StringUtils;

public class MailQuickQueProcess {

	public static boolean isRunning = false;
	
	public static final String LOCK_KEY = "MailQuickQueProcess";
	
    private static Log log = LogFactory.getLog(MailQuickQueProcess.class);

    public static void run(String[] args) throws Exception {
		synchronized (LOCK_KEY) {
			if (isRunning == true) {
				return;
			} else {
				isRunning = true;
			}
		}

		boolean flagSet = false;
		try {
	    	String mailQuickQueProcess = StaticPigeonEngine.pigeon.getFlexObjectFactory().getContent("mailQuickQueProcessTig");
	    	
	    	// Any stored value other than blank or "finish" ends the call here. Because flagSet is
	    	// still false, the finally block does not overwrite that value.
	    	if (!StringUtils.isBlank(mailQuickQueProcess) && !mailQuickQueProcess.equals("finish")) {
	    		return;
	    	}
	    	StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("mailQuickQueProcessTig", "processing");
	    	flagSet = true;
	    	
	    	if(IsoneModulesEngine.mailQuickSendService.isQueEmpty()) {
	    		return;
	    	}

	    	while(!IsoneModulesEngine.mailQuickSendService.isQueEmpty()) {
	    		List<SortListObject> ques = IsoneModulesEngine.mailQuickSendService.peek(100);
	    		
	    		for(SortListObject que : ques) {
	    			String objId = que.getObjid();
	    			JSONObject jMail = IsoneModulesEngine.mailService.getMail(objId);
	    			
	    			boolean isOK = false;

	    			try {
	    				MailBean mailbean = MailUtil.convertJSON2Bean(jMail);
	    				SendMail.sendMail(mailbean);
	    				isOK = true;
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    			} finally {
	    				// Every peeked entry is removed here, sent or not. This way the while loop
	    				// can only end when sends succeed or retries run out.
	    				IsoneModulesEngine.mailQuickSendService.deleteQueue(que);
	    			}
	    			
	    			// A mail whose JSON could not be loaded is dropped, since it has no record to
	    			// count retries on.
	    			if(isOK == false && jMail != null) {
	    				int retry = jMail.optInt("retryCount");
	    				
	    				// Counts 0, 1 and 2 pass the check before incrementing and are stored as
	    				// 1, 2 and 3. A count of 3 ends the retries.
	    				if(retry++ < 3) {
	    					jMail.put("retryCount", retry);
	    					IsoneModulesEngine.mailService.updateMail(jMail);
	    					
	    					IsoneModulesEngine.mailQuickSendService.addQueue(objId);
	    				}
	    			}
	    		}
	    	}

	        System.out.println("net.taltevan.isone.modules.mail.process.MailQuickQueProcess is ok!");

		} catch (Exception e) {
            // Errors outside the per-mail try reach only the log here; the finally block still
            // resets both flags.
            log.error(e);
        } finally {
			// Every way out after the flag was set, the empty-queue return included, marks the
			// run finished, so the next run is not turned away.
			if (flagSet) {
				StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent("mailQuickQueProcessTig", "finish");
			}
			synchronized (LOCK_KEY) {
				isRunning = false;
			}
		}
    }
}

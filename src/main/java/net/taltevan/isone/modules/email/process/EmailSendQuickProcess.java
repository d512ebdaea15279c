/*
 * Drains the quick email send queue in one pass: every queued message from the email service is
 * sent through the email context and then removed from the queue, whatever the send result. A
 * static flag, set and cleared under a lock on a constant string, makes overlapping calls return
 * at once.
 */
package net.taltevan.isone.modules.email.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.email.EmailFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 邮件快速发送队列处理类
 */
public class EmailSendQuickProcess {
    public static boolean isRunning = false;
    public static final String LOCK_KEY = "EmailSendQuickProcess";
    private static Log log = LogFactory.getLog(EmailSendQuickProcess.class);

    public static void run(String[] args) throws Exception {
        synchronized (EmailSendQuickProcess.LOCK_KEY) {
            if (isRunning) {
                return;
            }
            isRunning = true;
        }
        try {
            List<JSONObject> sendList = IsoneModulesEngine.emailService.getSendQueList();
            if (sendList.isEmpty()) {
                return;
            }
            EmailFactory.initEmailInterface();
            for (JSONObject jMail : sendList) {
                boolean isSend = false;
                try {
                    isSend = IsoneModulesEngine.emailContext.sendEmail(jMail);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // This runs in finally, so a message that threw or returned false is still
                    // deleted and is not retried later.
                    IsoneModulesEngine.emailService.deleteSendQue(jMail.optString("id"));//移除
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            // The flag is cleared even after the empty-queue return, so later runs are not locked
            // out.
            synchronized (EmailSendQuickProcess.LOCK_KEY) {
                isRunning = false;
            }
        }
    }
}

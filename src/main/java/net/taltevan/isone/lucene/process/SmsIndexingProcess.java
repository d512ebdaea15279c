/*
 * Sends every message in the SMS send queue from IsoneModulesEngine.sms through
 * smsContext.sendSms, one at a time, and removes each queue entry by its id right after its
 * attempt. The static isRunning flag, guarded by LOCK_KEY, makes a call that arrives while another
 * is sending return at once.
 */
package net.taltevan.isone.lucene.process;

import java.util.List;

import net.taltevan.isone.modules.IsoneModulesEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

@Deprecated
public class SmsIndexingProcess {

    public static final String LOCK_KEY = "SmsIndexingProcess";
    static public boolean isRunning = false;
    private static Log log = LogFactory.getLog(SmsIndexingProcess.class);

    /**
     * 功能描述: 短信发送进程，发送短信发送队列中的所有短信
     *@param : args
     */
    static public void run(String[] args) throws Exception {
        synchronized (LOCK_KEY) {
            if (isRunning) return;
            isRunning = true;
        }
        try {
            List<JSONObject> sendList = IsoneModulesEngine.sms.getSendQueList();
            if (!sendList.isEmpty()) {
                for (JSONObject sendObject : sendList) {
                    // optString yields an empty string when the key is absent, so these two values
                    // feed only the failure message below.
                    String message = sendObject.optString("message");
                    String phone = sendObject.optString("phone");
                    //发送短信接口
                    boolean isSend = IsoneModulesEngine.smsContext.sendSms(sendObject);
                    // The entry is deleted whether sendSms returned true or false, so a failed
                    // message is reported but not sent again.
                    IsoneModulesEngine.sms.deleteSendQue(sendObject.optString("id"));
                    if (!isSend) {
                        // The Exception is built only to print a trace naming the phone and
                        // message. It is never thrown, so the loop goes on to the next entry.
                        new Exception("手机号码'" + phone + "'发送的消息'" + message + "'失败").printStackTrace();
                    }
                }
                System.out.println("...............ok");
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
        } finally {
            synchronized (LOCK_KEY) {
                isRunning = false;
            }
        }
    }
}

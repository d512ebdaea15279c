/*
 * Polls for incoming SMS and turns merchants' announcement messages into shop messages. A system
 * setting switches the poll on; a static flag guarded by a lock stops two runs from overlapping.
 * Each received message is split on '#'. Only the action code fbxx is handled, and only when the
 * sender's number matches the mobile stored for the merchant named in the message. Matching
 * messages are stored through the info service with a title built from their delivery date.
 */
package net.taltevan.isone.modules.sms.process;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.sms.SmsInterfaceFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class GetSmsProcess {
    /**
     * Shared by every caller of run; read and written only while holding the lock on LOCK_KEY.
     */
    public static boolean isRunning = false;
    public static final String LOCK_KEY ="GetSmsProcess";
    private static Log log = LogFactory.getLog(GetSmsProcess.class);
    /**
     * Entry point for the scheduled job; the arguments are not used.
     */
    public static void run(String[] args) throws Exception{
        // only the run that set the flag may clear it
        boolean started = false;
        try {
            // A missing setting, a blank value or the text false means polling is off, and run
            // returns before taking the lock.
            JSONObject jGetSms = SysArgumentFunction.getSysArgument(
                    "head_merchant",
                    "col_sysargument",
                    "SMS_getSMS");
            if(jGetSms==null){
                return;
            }
            String isGetSms = jGetSms.optString("value");
            if(StringUtils.isBlank(isGetSms) || isGetSms.equals("false")){
                return;
            }

            // The lock is the interned string literal, so any code synchronizing on the same
            // literal shares this monitor.
            synchronized (LOCK_KEY){
                if (isRunning) return;
                isRunning = true;
                started = true;
            }

            // Prepares the receiving interface before the message list is fetched.
            SmsInterfaceFactory.initGetSmsInterface();
            List<Map> smsList = IsoneModulesEngine.smsContext.getSms();
            // Each received map must hold phone, content and delivertime; a missing key throws,
            // and the outer catch then ends the whole batch.
            for(Map smsMap : smsList){
                String phone = smsMap.get("phone").toString();
                String content = smsMap.get("content").toString();
                String delivertime = smsMap.get("delivertime").toString();
                // Messages with any blank field are skipped without error.
                if(StringUtils.isNotBlank(phone) && StringUtils.isNotBlank(content) && StringUtils.isNotBlank(delivertime)){
                    analysis(phone, content, delivertime);
                }
            }
        }catch (Exception e){
            // Errors are only printed; the finally block still clears the flag when this run set
            // it.
            e.printStackTrace();
        }finally {
            if (started) {
                synchronized (LOCK_KEY){
                    isRunning = false;
                }
            }
        }
    }

    /**
     * Dispatches on the first '#'-separated token, compared lower-cased and trimmed, so FBXX and "
     * fbxx " both match.
     */
    private static void analysis(String phone, String content, String delivertime) throws Exception{
        // For example, "FBXX#123#Sale today" splits into the action fbxx, the short merchant id
        // 123 and the text "Sale today"; any parts after the third are ignored.
        String[] contents = content.split("#");
        String smsActionCode = contents[0].toLowerCase().trim();
        if(smsActionCode.equals("fbxx")){
            // Fewer than three parts leave the message unprocessed.
            if(contents.length>2) {
                FBXX(phone, contents[1], contents[2], delivertime);
            }
        }
    }

    /**
     * Publishes only when both the id and the text are non-blank, the merchant exists, and the
     * sender's number is exactly the merchant's stored mobile.
     */
    private static void FBXX(String phone, String shortMerchantId, String content, String delivertime) throws Exception{
        if(StringUtils.isNotBlank(shortMerchantId) && StringUtils.isNotBlank(content)) {
            // The short id "123" becomes the merchant id "m_123".
            String merchantId = "m_" + shortMerchantId;
            JSONObject jMerchant = IsoneModulesEngine.merchantService.getMerchant(merchantId);
            if(jMerchant!=null){
                String merchantMobile = jMerchant.optString("mobile");
                if(StringUtils.isNotBlank(merchantMobile) && phone.equals(merchantMobile)){
                    //转换时间类型
                    Timestamp date = DateUtil.getLongDate(delivertime);

                    // The title is a fixed prefix followed by the delivery date in short form.
                    JSONObject jInfo = new JSONObject();
                    jInfo.put("title1",new JSONObject().put("value","优惠资讯"+ DateUtil.getShortDate(date)));
                    jInfo.put("content", content);
                    jInfo.put("merchantId", merchantId);
                    jInfo.put("columnId", "col_shopMessage");
                    // Stored as milliseconds since the epoch, taken from the parsed delivery time.
                    jInfo.put("createTime", date.getTime());
                    jInfo.put("source", "短信平台");
                    // Files the info under the shop-message column for this merchant.
                    IsoneModulesEngine.infoService.addInfo(jInfo, "u_0", "col_shopMessage", merchantId);
                }
            }
        }
    }
}

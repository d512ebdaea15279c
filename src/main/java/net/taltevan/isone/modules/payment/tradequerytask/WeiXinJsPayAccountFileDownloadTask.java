/*
 * Downloads a day's WeChat bill file for one merchant payment configuration, stores it, and chains
 * a task for the following day. addTaskQueue fills in today's date when none is given and asks
 * AccountFileDownloadUtil for a run time based on the date and the attempt count. exec increments
 * execTime, signs an XML request with the payment's appId, partner and partnerKey, and posts it.
 * An XML reply or an exception re-queues the same date with the raised count. A non-XML reply is
 * saved as the bill, recorded as an account file, handed to reconciliation, and followed by a task
 * for the next date with the count reset.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import java.sql.Timestamp;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.util.WXUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.wxnativepayutil.WxNativePayHelper;
import net.taltevan.isone.modules.payment.tradequerytask.utils.AccountFileDownloadUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiXinJsPayAccountFileDownloadTask implements ITask {

    private static Log log = LogFactory.getLog(WeiXinJsPayAccountFileDownloadTask.class);

    private String params = null;

    @Override
    public void init(String params) throws Exception {
        this.params = params;
    }

    @Override
    public String getParams() throws Exception {
        return params;
    }

    /**
     * Errors are caught and logged rather than thrown, so callers inside exec's catch block cannot
     * fail again here; a -1 run time schedules nothing.
     */
    public static void addTaskQueue(String params){
        if(StringUtils.isBlank(params)){
            return;
        }
        try{
            JSONObject jParam = new JSONObject(params);
            String date = jParam.optString("date");
            // execTime is 0 when absent, which is how a fresh day starts its attempt count.
            int execTime = jParam.optInt("execTime");
            if(StringUtils.isBlank(date)){
                date = DateUtil.getShortDate(System.currentTimeMillis());
            }
            long when = AccountFileDownloadUtil.getExecTime(date,execTime);
            if(when != -1){
                WeiXinJsPayAccountFileDownloadTask task = new WeiXinJsPayAccountFileDownloadTask();
                task.init(params);
                IsoneJobsEngine.taskRunner.submit(task, when);
            }
        } catch (Exception e){
            e.printStackTrace();
            log.error("添加微信H5对帐文件下载队列失败,原因为:"+ ExceptionUtil.getStackMsg(e));
        }
    }

    /**
     * Mutates the given jParam: date moves one day forward (a yyyy-MM-dd date becomes the
     * following day) and execTime resets to 0 before queueing.
     */
    private static void addNextDayTaskQueue(JSONObject jParam){
        if(jParam == null){
            return;
        }
        try {
            String date = jParam.optString("date");
            if(StringUtils.isBlank(date)){
                date = DateUtil.getShortDate(System.currentTimeMillis());
            }
            Timestamp timestamp = DateUtil.getDateTimeFormatByString(date,  "yyyy-MM-dd");
            // Adds one day in milliseconds to the parsed midnight timestamp.
            long nextTime = timestamp.getTime() + 24*3600*1000L;
            date = DateUtil.getShortDate(nextTime);
            jParam.put("date",date);
            jParam.put("execTime", 0);
            addTaskQueue(jParam.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            log.error("添加微信H5第二天对帐文件下载队列失败,原因为:"+ ExceptionUtil.getStackMsg(e));
        }
    }

    @Override
    public void exec() throws Exception {
        if(StringUtils.isBlank(params)){
            return;
        }
        long currTime = System.currentTimeMillis();
        StringBuffer bufferLogs = new StringBuffer();
        bufferLogs.append("【^-^】开始下载微信H5对账文件,现在时间:"+ DateUtil.getLongDate(currTime) + "\n");
        bufferLogs.append("【^-^】初始化参数为:"+params+"\n");
        JSONObject jParam = null;
        try {
            jParam = new JSONObject(params);
            // The count is raised before any work and stored back into jParam, so every retry
            // queued from this run carries it. For example, a missing execTime becomes 1.
            int execTime = jParam.optInt("execTime") + 1;
            jParam.put("execTime",execTime);
            bufferLogs.append("【^-^】当前执行次数为:"+execTime+"\n");

            String date = jParam.optString("date");
            // Dashes are stripped for the bill_date field, the file name and the stored date,
            // while the dashed form is kept for scheduling and addToAccountTask.
            String yyyyMMdd = StringUtils.replace(date, "-", "");

            String paymentId = jParam.optString("paymentId");
            // If no payment is found, jPayment is null and optString throws, which the catch turns
            // into a retry.
            JSONObject jPayment = IsoneModulesEngine.merchantPaymentService.getMerchantPayment(paymentId);
            String merchantId = jPayment.optString("merchantId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            String appId = (String)hm.get("appId");
            String partner = (String)hm.get("partner");
            String partnerKey = (String)hm.get("partnerKey");

            // The download URL and text charset come from the payment parameters when present,
            // otherwise from the defaults shown.
            String downFileUrl = "https://api.mch.weixin.qq.com/pay/downloadbill";
            if(hm.containsKey("downFileUrl")){
                downFileUrl = (String)hm.get("downFileUrl");
            }
            String character = "utf-8";
            if(hm.containsKey("character")){
                character = (String)hm.get("character");
            }

            WxNativePayHelper nativePayHelper = new WxNativePayHelper();
            nativePayHelper.setAppKey(partnerKey);
            nativePayHelper.setParameter("appid", appId);//公众号ID
            nativePayHelper.setParameter("mch_id", partner);//商户号
            nativePayHelper.setParameter("nonce_str",WXUtil.getNonceStr());//随机字符串
            nativePayHelper.setParameter("bill_date", yyyyMMdd);//对账日期
            nativePayHelper.setParameter("bill_type","ALL");
            // The signature is created once all request fields are set; a field added after this
            // line would be sent without being covered by this call.
            nativePayHelper.createSign();

            String paramXml = nativePayHelper.parametersToXml();
            bufferLogs.append("【^-^】提交的报文为:"+paramXml+"\n");

            String content = HttpUtil.soapPost(downFileUrl, paramXml);
            // A reply starting with "<xml>" is treated as an error message rather than bill data.
            // The same date is retried with the incremented execTime, and the return still runs
            // the finally logging.
            if(StringUtils.startsWith(content,"<xml>")){
                bufferLogs.append("【^-^】下载错误,返回数为:"+content+"\n");
                addTaskQueue(jParam.toString());
                return;
            }
            String id = AccountFileDownloadUtil.getNewId();
            // The bill text is stored as bytes in the configured charset; an unsupported charset
            // name throws into the retry path.
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveBytes(id, content.getBytes(character));

            JSONObject accountFile = new JSONObject();
            accountFile.put("merchantId",merchantId);
            accountFile.put("fileId", id);
            accountFile.put("fileName",yyyyMMdd+".txt");
            accountFile.put("type", "1");
            accountFile.put("state", "0");
            accountFile.put("date", yyyyMMdd);
            accountFile.put("payInterfaceId","payi_221");
            IsoneModulesEngine.paymentReconciliationService.addPaymentAccountFile(accountFile);
            AccountFileDownloadUtil.addToAccountTask("payi_221",date);

            bufferLogs.append("【^-^】下载对账文件成功。\n");
            // The next-day task is queued only after a successful store and record, so a day is
            // never skipped by a failed download.
            addNextDayTaskQueue(jParam);
        }catch (Exception e){
            e.printStackTrace();
            bufferLogs.append("【^-^】下载对账文件失败,出现异常:"+ExceptionUtil.getStackMsg(e)+"\n");
            // jParam is null only when params failed to parse; the original string is then
            // re-queued without an incremented count.
            addTaskQueue(jParam != null ? jParam.toString() : params);
        }finally {
            // The download log is written under fixed payInterfaceId and head_merchant keys, and
            // logging errors are swallowed so they cannot escape exec.
            try{
                bufferLogs.append("【^-^】下载对账文件结束\n");
                PaymentLogUtil.addAccountFileDownloadLog("payi_221", "head_merchant",bufferLogs.toString());
            }catch (Exception e1){
                e1.printStackTrace();
            }
        }
    }
}

/*
 * Downloads one day's reconciliation bill from the Tenpay merchant gateway for one payment
 * configuration, stores it, records it as an account file and queues a reconciliation task for
 * that day. The JSON parameters carry date, execTime and paymentId, and addTaskQueue turns them
 * into a scheduled run through AccountFileDownloadUtil.getExecTime and IsoneJobsEngine.taskRunner.
 * Each exec raises execTime by one. When configuration is missing, the HTTP call fails, the
 * content is empty or an exception occurs, exec resubmits the same date with that raised count.
 * After a successful download it schedules the next day with execTime reset to 0. Log lines are
 * gathered in a buffer and written once when exec finishes.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import java.sql.Timestamp;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.DownloadBillRequestHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.client.TenpayHttpClient;
import net.taltevan.isone.modules.payment.tradequerytask.utils.AccountFileDownloadUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class TenPayV2AccountFileDownloadTask  implements ITask {
    private static Log log = LogFactory.getLog(TenPayV2AccountFileDownloadTask.class);
    /**
     * JSON text holding date (yyyy-MM-dd), execTime (attempts so far) and paymentId, kept as given
     * by init and parsed again on every exec.
     */
    private String params;

    public TenPayV2AccountFileDownloadTask() {
    }

    @Override
    public void init(String params) throws Exception {
        this.params = params;
    }

    @Override
    public String getParams() throws Exception {
        return this.params;
    }

    /**
     * Blank input is ignored, and a missing date falls back to today. When getExecTime returns -1
     * nothing is submitted. All exceptions are caught and logged, so callers inside exec never see
     * a scheduling failure.
     */
    public static void addTaskQueue(String params){
        if(StringUtils.isBlank(params)){
            return;
        }
        try {
            JSONObject jParam = new JSONObject(params);
            String date = jParam.optString("date");
            int execTime = jParam.optInt("execTime");
            if(StringUtils.isBlank(date)){
                date = DateUtil.getShortDate(System.currentTimeMillis());
            }
            long when = AccountFileDownloadUtil.getExecTime(date, execTime);
            if (when != -1) {
                TenPayV2AccountFileDownloadTask task = new TenPayV2AccountFileDownloadTask();
                task.init(params);
                IsoneJobsEngine.taskRunner.submit(task, when);
            }
        }catch(Exception e){
            e.printStackTrace();
            log.error("添加财付通对帐文件下载队列失败,原因为:" + ExceptionUtil.getStackMsg(e));
        }
    }

    /**
     * Changes the passed object in place, moving its date forward by one day and setting execTime
     * to 0. It then schedules through addTaskQueue, so the same -1 rule applies.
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
            Timestamp timestamp = DateUtil.getDateTimeFormatByString(date, "yyyy-MM-dd");
            // 24*60*60*1000 = 86,400,000 fits in an int before it is added to the long, so this
            // gives midnight of the following day for the parsed yyyy-MM-dd date.
            long nextTime = timestamp.getTime() + 24 * 60 * 60 * 1000;
            date = DateUtil.getShortDate(nextTime);
            jParam.put("date", date);
            jParam.put("execTime", 0);
            addTaskQueue(jParam.toString());
        }catch(JSONException e){
            e.printStackTrace();
            log.error("添加财付通第二天对帐文件下载队列失败,原因为:" + ExceptionUtil.getStackMsg(e));
        }
    }

    @Override
    public void exec() throws Exception {
        if (StringUtils.isBlank(params)) {
            return;
        }
        long currTime = System.currentTimeMillis();
        StringBuffer bufferLogs = new StringBuffer();
        bufferLogs.append("【^-^】开始下载财付通对账文件,现在时间:" + DateUtil.getLongDate(currTime) + "\n");
        bufferLogs.append("【^-^】初始化参数为:" + params + "\n");
        JSONObject jParam = null;
        try {
            jParam = new JSONObject(params);
            // A missing execTime reads as 0, so the first run counts as attempt 1. The raised
            // value is written back so every requeue below passes the higher count to getExecTime.
            int execTime = jParam.optInt("execTime") + 1;
            jParam.put("execTime", execTime);
            bufferLogs.append("【^-^】当前执行次数为:" + execTime + "\n");
            String date = jParam.optString("date");//yyyy-MM-dd格式
            // The dashed date goes to the gateway and the reconciliation task. The compact form is
            // used for the stored file name and the file's date field.
            String yyyyMMdd = StringUtils.replace(date, "-", "");
            String paymentId = jParam.optString("paymentId");
            JSONObject jPayment = IsoneModulesEngine.merchantPaymentService.getMerchantPayment(paymentId);
            String merchantId = jPayment.optString("merchantId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            String partner = (String) hm.get("partner");
            String input_charset = (String) hm.get("input_charset");
            String key = (String) hm.get("key");
            String downloadUrl = (String) hm.get("downloadUrl");
            // When the payment's parameters lack a gateway URL or charset, the built-in URL and
            // GBK are used.
            if(StringUtils.isBlank(downloadUrl)){
                downloadUrl = "http://mch.tenpay.com/cgi-bin/mchdown_real_new.cgi";
            }
            input_charset = StringUtils.isBlank(input_charset) ? "GBK" : input_charset;

            bufferLogs.append("【^-^】所需参数为:input_charset=" + input_charset + ",").append("partner=" + partner + "\n");
            // Without partner and key the request cannot be built. The attempt is requeued with
            // the raised count instead of failing for good.
            if(StringUtils.isBlank(partner) || StringUtils.isBlank(key)){
                bufferLogs.append("【^-^】所需参数不能为空,请与管理员联系。\n");
                //所需参数如果少了，是需要后续人工填写的，因而后续还可以添加队列尝试。
                addTaskQueue(jParam.toString());
                return;
            }

            // The handler is initialised before its key, gateway and charset are set, and every
            // request parameter must be set before getRequestURL is read for the HTTP client.
            DownloadBillRequestHandler reqHandler = new DownloadBillRequestHandler(null, null);
            TenpayHttpClient httpClient = new TenpayHttpClient();
            reqHandler.init();
            reqHandler.setKey(key);
            reqHandler.setGateUrl(downloadUrl);
            reqHandler.setInput_charset(input_charset);

            //当前时间戳(秒)
            String timestamp = Long.toString(System.currentTimeMillis() / 1000);

            //设置请求参数
            reqHandler.setParameter("spid", partner);
            // The gateway receives the dashed date here, while the stamp is the current time in
            // whole seconds.
            reqHandler.setParameter("trans_time", date);
            reqHandler.setParameter("stamp", timestamp);
            reqHandler.setParameter("cft_signtype", "0");
            reqHandler.setParameter("mchtype", "0");

            httpClient.setReqContent(reqHandler.getRequestURL());
            httpClient.setMethod("GET");
            httpClient.setCharset(input_charset);
            String content = "";
            // A failed call and a blank response, checked next, are both treated as "not ready
            // yet" and requeued.
            if (httpClient.call()) {
                content = httpClient.getResContent();
            }else{
                bufferLogs.append("【^-^】后台调用通信失败\n");
                //后台调用通信失败,需要添加到队列中,后续尝试获取对账文件
                addTaskQueue(jParam.toString());
                return;
            }
            if(StringUtils.isBlank(content)){
                bufferLogs.append("【^-^】下载的内容为空！\n");

                //下载的内容为空,需要添加到队列中,后续尝试获取对账文件
                addTaskQueue(jParam.toString());
                return;
            }

            //保存文件
            String id = AccountFileDownloadUtil.getNewId();
            // The text is encoded with the same charset the client used to read it, and the bytes
            // are saved under a fresh id that the account file record points to.
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveBytes(id, content.getBytes(input_charset));
            JSONObject accountFile = new JSONObject();
            accountFile.put("merchantId",merchantId);
            accountFile.put("fileId",id);
            accountFile.put("fileName",yyyyMMdd + ".txt");
            // Fixed type and state values for a newly downloaded file, tagged with the same
            // interface id used for the reconciliation task and the log.
            accountFile.put("type","1");
            accountFile.put("state","0");
            accountFile.put("date",yyyyMMdd);
            accountFile.put("payInterfaceId","payi_127");
            //生成对应的文件对象。
            IsoneModulesEngine.paymentReconciliationService.addPaymentAccountFile(accountFile);

            //生成对账任务。
            AccountFileDownloadUtil.addToAccountTask("payi_127", date);
            bufferLogs.append("【^-^】下载对账文件成功。\n");
            //第二天还需要对账，因而此处应进入第二天执行的队列。
            addNextDayTaskQueue(jParam);
        }catch(Exception e){
            e.printStackTrace();
            bufferLogs.append("【^-^】下载对账文件失败,出现异常:" + ExceptionUtil.getStackMsg(e) + "\n");

            //出现异常需要放入队列中重新尝试执行。
            addTaskQueue(jParam != null ? jParam.toString() : this.params);
        } finally {
            // Runs on every path, including the early returns, so each attempt leaves one log
            // entry. Logging errors are swallowed so they cannot escape exec.
            try{
                bufferLogs.append("【^-^】下载对账文件结束\n");
                PaymentLogUtil.addAccountFileDownloadLog("payi_127", "head_merchant",bufferLogs.toString());
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
}

/*
 * Downloads one merchant's daily Bank of Communications settlement file and then schedules the
 * next day's download. addTaskQueue fills in today's date when none is given and gets a run time
 * from AccountFileDownloadUtil. exec raises the run count and signs an NPAY1006 request for the
 * settle date. On RspType "N" it stores the SettlementFile text, records an account-file row and
 * an account task, and queues the next day with the count reset. Any other outcome re-queues the
 * same date with the raised count, and only a -1 from getExecTime stops resubmission.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.bankcommUtil.BankcommConifg;
import net.taltevan.isone.modules.payment.tradequerytask.utils.AccountFileDownloadUtil;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对账文件下载
 *
 */
public class BankcommPayAccountFileDownloadTask implements ITask {

    /**
     * Used only by the two static queueing methods.
     */
    private static Log log = LogFactory.getLog(BankcommPayAccountFileDownloadTask.class);
    private String params;

    @Override
    public void init(String params) throws Exception {
        this.params = params;
    }

    @Override
    public String getParams() throws Exception {
        return params;
    }

    /**
     * 添加任务到任务队列
     * @param params
     */
    public static void addTaskQueue(String params) {
        if (StringUtils.isBlank(params)) {
            return ;
        }
        // Every exception is caught and logged, so exec can call this from its own catch block
        // without throwing again.
        try {
            JSONObject jParam = new JSONObject(params);
            String date = jParam.optString("date");
            int execTime = jParam.optInt("execTime");
            // The filled-in date is written back so the queued task and its retries keep that date
            // instead of recomputing it.
            if (StringUtils.isBlank(date)) {
                date = DateUtil.getShortDate(System.currentTimeMillis());
                jParam.put("date", date);
            }
            long when = AccountFileDownloadUtil.getExecTime(date, execTime);
            if (when != -1L) {
                BankcommPayAccountFileDownloadTask task = new BankcommPayAccountFileDownloadTask();
                task.init(jParam.toString());
                IsoneJobsEngine.taskRunner.submit(task, when);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("添加财付通对帐文件下载队列失败,原因为:" + ExceptionUtil.getStackMsg(e));
        }
    }

    /**
     * 添加第二天的任务队列
     * @param jParam
     */
    private static void addNextDayTaskQueue(JSONObject jParam) {
        if (jParam == null) {
            return;
        }
        try {
            String date = jParam.optString("date");
            if (StringUtils.isBlank(date)) {
                date = DateUtil.getShortDate(System.currentTimeMillis());
            }
            Timestamp timestamp = DateUtil.getDateTimeFormatByString(date, "yyyy-MM-dd");
            // Adds 86,400,000 ms to the parsed date, so date D becomes D plus one day; execTime is
            // reset to 0 so the new day starts with a fresh count.
            long nextTime = timestamp.getTime() + 24 * 60 * 60 * 1000;
            date = DateUtil.getShortDate(nextTime);
            jParam.put("date", date);
            jParam.put("execTime", 0);
            addTaskQueue(jParam.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            log.error("添加财付通第二天对帐文件下载队列失败,原因为:" + ExceptionUtil.getStackMsg(e));
        }
    }


    @Override
    public void exec() throws Exception {
        if (StringUtils.isBlank(params)) {
            return ;
        }
        long currTime = System.currentTimeMillis();
        StringBuffer bufferLogs = new StringBuffer();
        bufferLogs.append("【^-^】开始下载交通银行对账文件,现在时间:"
                + DateUtil.getLongDate(currTime) + "\n");
        bufferLogs.append("【^-^】初始化参数为:" + params + "\n");
        JSONObject jParam = null;
        try {
            jParam = new JSONObject(params);
            // The count is raised before any work and stored in jParam, so every reschedule from
            // this run passes it on; a first run without execTime becomes 1.
            int execTime = jParam.optInt("execTime") + 1;
            jParam.put("execTime", execTime);
            bufferLogs.append("【^-^】当前执行次数为:" + execTime + "\n");
            String date = jParam.optString("date");
            // The dashless date is used as SettleDate, as the file name and as the stored date.
            String yyyyMMdd = StringUtils.replace(date, "-", "");
            String paymentId = jParam.optString("paymentId");
            JSONObject jPayment = IsoneModulesEngine.merchantPaymentService.getMerchantPayment(paymentId);
            String merchantId = jPayment.optString("merchantId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            String merID = (String) hm.get("merID");
            String pfxPath = (String) hm.get("pfxPath");
            String pfxPassword = (String) hm.get("pfxPassword");
            String isTest = (String) hm.get("isTest");
            String apiUrl = (String) hm.get("apiUrl");
            // Boolean.parseBoolean gives false for null or any value other than "true" ignoring
            // case, and a blank apiUrl falls back to the config default.
            BankcommConifg.setIsTest(Boolean.parseBoolean(isTest));
            apiUrl = StringUtils.isBlank(apiUrl) ? BankcommConifg.getApiURL() : apiUrl;

            String reqSrc = "<?xml version=\"1.0\" encoding=\"gb2312\"?>" +
                    "<Document>" +
                    "<Head>" +
                    "<TranCode>NPAY1006</TranCode>" +
                    "<MerchNo>" + merID + "</MerchNo>" +
                    "</Head>" +
                    "<Body>" +
                    "<SettleDate>" + yyyyMMdd + "</SettleDate>" +
                    "</Body>" +
                    "</Document>";
            String result = BankcommConifg.initConfig(pfxPath, pfxPassword, merID);
            // A non-blank return from initConfig is treated as a certificate load failure and
            // retried.
            if (StringUtils.isNotBlank(result)) {
                bufferLogs.append("【^-^】下载对账文件的加载证书失败\n");
                addTaskQueue(jParam.toString());
                return;
            }
            bufferLogs.append("【^-^】下载对账文件提交报文为:" + reqSrc + "\n");
            // The request is signed, URL-encoded as GBK into reqData, posted, and the signed reply
            // verified back to plain XML.
            String reqSign = BankcommConifg.attachedSign(reqSrc);
            String resSign = BankcommConifg.post(apiUrl, "reqData=" + URLEncoder.encode(reqSign, "GBK"));
            String resSrc = BankcommConifg.attachedVerify(resSign);
            bufferLogs.append("【^-^】下载对账文件返回的报文为:" + resSrc + "\n");
            if (StringUtils.isBlank(resSrc)) {
                bufferLogs.append("【^-^】下载对账文件返回的报文为空\n");
                addTaskQueue(jParam.toString());
                return;
            }
            // Both GBK and gb2312 declarations are rewritten before parsing.
            resSrc = resSrc.replaceAll("encoding=\"GBK\"", "encoding=\"utf-8\"");
            resSrc = resSrc.replaceAll("encoding=\"gb2312\"", "encoding=\"utf-8\"");
            Map<String, String> resultMap = QueryHelper.parseReturnDataResult(resSrc, "//Document/Head/*");
            String rspType = resultMap.get("RspType");
            // Only RspType "N" is success; the header is checked first and the body is parsed
            // separately from the same text.
            if (!StringUtils.equals("N", rspType)) {
                bufferLogs.append("【^-^】下载对账文件的报文响应状态错误,响应code为:" + resultMap.get("RspCode") + ",原因为:" + resultMap.get("RspMsg") + "\n");
                addTaskQueue(jParam.toString());
                return;
            }
            resultMap = QueryHelper.parseReturnDataResult(resSrc, "//Document/Body/*");
            String content = resultMap.get("SettlementFile");
            String id = AccountFileDownloadUtil.getNewId();
            // If SettlementFile is missing, getBytes throws, and the catch block turns that into a
            // retry.
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveBytes(id, content.getBytes("utf-8"));
            JSONObject accountFile = new JSONObject();
            accountFile.put("merchantId", merchantId);
            accountFile.put("fileId", id);
            accountFile.put("fileName" ,yyyyMMdd + ".txt");
            accountFile.put("type", "1");
            accountFile.put("state", "0");
            accountFile.put("date", yyyyMMdd);
            accountFile.put("payInterfaceId", "payi_228");
            IsoneModulesEngine.paymentReconciliationService.addPaymentAccountFile(accountFile);
            AccountFileDownloadUtil.addToAccountTask("payi_228", date);
            bufferLogs.append("【^-^】下载对账文件成功。\n");
            // Reached only after every step above succeeds; the call changes jParam's date and
            // count in place.
            addNextDayTaskQueue(jParam);
        } catch (Exception e) {
            e.printStackTrace();
            bufferLogs.append("【^-^】下载对账文件失败,出现异常:" + ExceptionUtil.getStackMsg(e) + "\n");
            // Any exception, including failed service lookups, reschedules with the incremented
            // run count when the params were parsed.
            addTaskQueue(jParam != null ? jParam.toString() : params);
        } finally {
            try {
                bufferLogs.append("【^-^】下载对账文件结束\n");
                // Wrapped so that a log write failure is printed and not thrown from exec.
                PaymentLogUtil.addAccountFileDownloadLog("payi_228", "head_merchant",bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

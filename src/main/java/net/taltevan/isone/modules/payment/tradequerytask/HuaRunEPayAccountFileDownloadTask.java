/*
 * Downloads a clearing reconciliation file for one date and chains tasks so that each following
 * date is fetched in turn. addTaskQueue and addNextDayTaskQueue schedule the task through
 * getExecTime, which maps an attempt count of 0, 1 or 2 to 12:35, 14:35 or 16:35 on the day after
 * date. exec raises the count, calls downloadAccountFile, and then either moves on to the next
 * date or retries the same one. downloadAccountFile reads the gateway settings for paymentId,
 * signs the query, stores the returned stream as a .txt file and records it as a payment account
 * file.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import com.crbank.netpay.sign.NetpaySignature;

import java.io.InputStream;
import java.net.URLEncoder;
import java.sql.Timestamp;

import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.tradequerytask.utils.AccountFileDownloadUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 华润E付支付
 * 对账文件下载
 *
 */
public class HuaRunEPayAccountFileDownloadTask implements ITask {

    /**
     * JSON with paymentId, date (yyyy-MM-dd) and execTime. exec writes the raised execTime into
     * the copy it reschedules, so the attempt count travels inside the task.
     */
    private String params;

    public void init(String params) throws Exception{
        this.params = params;
    }

    public String getParams() throws Exception {
        return params;
    }

    public static void addTaskQueue(String params) throws Exception {
        if (StringUtils.isBlank(params)) {
            return;
        }
        try {
            JSONObject jParam = new JSONObject(params);
            // A blank date defaults to today. With execTime 0 the task then runs at 12:35
            // tomorrow.
            String date = jParam.optString("date");
            if (StringUtils.isBlank(date)) {
                //设置默认值
                date = DateUtil.getShortDate(System.currentTimeMillis());
                jParam.put("date", date);
                params = jParam.toString();
            }
            // A missing execTime reads as 0. A value outside 0 to 2 makes getExecTime return -1,
            // so nothing is submitted and the chain ends.
            int execTime = jParam.optInt("execTime");
            //创建任务
            HuaRunEPayAccountFileDownloadTask task = new HuaRunEPayAccountFileDownloadTask();
            task.init(params);
            long when = getExecTime(date, execTime);
            if (when != -1) {
                IsoneJobsEngine.taskRunner.submit(task, when);
            }
        } catch (Exception e) {
            // Any error here, including params that cannot be parsed, is printed and swallowed, so
            // the caller never sees it.
            e.printStackTrace();
        }
    }


    /**
     * 添加任务(第二天)
     *
     * @param params
     * @throws Exception
     */
    public static void addNextDayTaskQueue(String params) throws Exception {
        if (StringUtils.isBlank(params)) {
            return;
        }
        try {
            JSONObject jParam = new JSONObject(params);
            String date = jParam.optString("date");
            if (StringUtils.isBlank(date)) {
                //设置默认值
                date = DateUtil.getShortDate(System.currentTimeMillis());
            }
            // The date is parsed as yyyy-MM-dd and moved forward one day in milliseconds. For
            // example, date D becomes D+1, and with execTime 0 the task is scheduled for 12:35 on
            // D+2.
            Timestamp timestamp = DateUtil.getDateTimeFormatByString(date,
                    "yyyy-MM-dd");
            long time = (timestamp.getTime() + (long) 24 * 60 * 60 * 1000);
            date = DateUtil.getShortDate(time);

            // The count restarts at 0, so each new date gets its own three attempts.
            int execTime = 0;
            //创建任务
            HuaRunEPayAccountFileDownloadTask task = new HuaRunEPayAccountFileDownloadTask();
            jParam.put("date", date);
            jParam.put("execTime", execTime);
            task.init(jParam.toString());
            long when = getExecTime(date, execTime);
            if (when != -1) {
                IsoneJobsEngine.taskRunner.submit(task, when);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void exec() throws Exception {
        if (StringUtils.isBlank(params)) {
            return;
        }
        StringBuffer bufferLogs = new StringBuffer("开始下载华润E付对账文件,现在时间:" + DateUtil.getLongDate(System.currentTimeMillis()));
        // retryParams starts as the raw string, so a parse failure still retries with it. Once
        // parsing succeeds it holds the raised count, so an exception uses up an attempt.
        String retryParams = params;
        try {
            JSONObject jParam = new JSONObject(params);
            // The count is raised before any other work, so every later reschedule carries it. A
            // first run stored as 0 becomes 1.
            int execTime = jParam.optInt("execTime") + 1;
            jParam.put("execTime", execTime);
            retryParams = jParam.toString();
            bufferLogs.append(",当前执行次数:" + execTime + "\n");
            String paymentId = jParam.optString("paymentId");
            // A missing paymentId or date retries through addTaskQueue with the raised count, and
            // addTaskQueue fills a missing date with today. After the third attempt getExecTime
            // returns -1 and nothing more is scheduled.
            if (StringUtils.isBlank(paymentId)) {
                bufferLogs.append("下载失败,缺少参数paymentId \n");
                addTaskQueue(jParam.toString());
                return;
            }

            String date = jParam.optString("date");
            if (StringUtils.isBlank(date)) {
                bufferLogs.append("下载失败,缺少参数 date \n");
                addTaskQueue(jParam.toString());
                return;
            }
            //处理
            JSONObject jResult = downloadAccountFile(paymentId, date, "01");
            if (jResult.optBoolean("success")) {
                bufferLogs.append("下载清算对账文件成功,文件ID是:" + jResult.optString("fileId") + ",文件名称是:" + jResult.optString("fileName"));
                //下载成功,进行下一次下载操作,将时间往后平移一天  execTime设置为第一次执行时间
                addNextDayTaskQueue(jParam.toString());
                //加入到分析队列
                AccountFileDownloadUtil.addToAccountTask("payi_138",date);
            } else {
                //下载失败，进行下一次下载
                bufferLogs.append("下载清算对账文件失败,失败原因是:" + jResult.optString("msg"));
                // Retries keep the same date with the raised execTime: 1 runs at 14:35 and 2 at
                // 16:35 the next day, and at 3 the task moves on to the next date. That allows at
                // most three attempts per date.
                if (execTime > 2) {
                    addNextDayTaskQueue(jParam.toString());
                } else {
                    addTaskQueue(jParam.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            bufferLogs.append("下载清算对账文件失败,出现异常:" + ExceptionUtil.getStackMsg(e) + "\n");
            // Exceptions retry the same date through addTaskQueue rather than addNextDayTaskQueue.
            // Once the raised count passes 2, nothing is scheduled and the date is not advanced.
            addTaskQueue(retryParams);
        } finally {
            // The log is written under payi_138 and head_merchant whether the run succeeded,
            // failed or threw.
            PaymentLogUtil.addAccountFileDownloadLog("payi_138","head_merchant", bufferLogs.toString());
        }
    }


    /**
     * 从华润E付下载对账文件
     *
     * @param paymentId 商户支付方式编号
     * @param date      时间字符串，格式为：yyyy-MM-dd
     * @param type      对账文件类型，01指清算文件
     * @return
     */
    public static JSONObject downloadAccountFile(String paymentId, String date, String type) throws Exception {
        // Configuration and download problems are reported through success=false and msg rather
        // than by throwing. Only the lookups, signing, encoding and file-service calls can throw.
        JSONObject jResult = new JSONObject();
        if (StringUtils.isBlank(paymentId) || StringUtils.isBlank(type) || StringUtils.isBlank(date)) {
            jResult.put("success", false);
            jResult.put("msg", "参数不能为空");
            return jResult;
        }
        // merchantId is used only in the account file record. The gateway settings come from the
        // payment parameters read below.
        JSONObject jPayment = IsoneModulesEngine.merchantPaymentService.getMerchantPayment(paymentId);
        String merchantId = jPayment.optString("merchantId");
        //商户号
        ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
        String merCode = "";
        // merCode, accountFileUrl, privateKeyPath and privateKeyPwd are checked in that order, and
        // the first missing key decides the msg returned.
        if (hm.containsKey("merCode")) {
            merCode = (String) hm.get("merCode");
            String accountFileUrl = "";
            if (hm.containsKey("accountFileUrl")) {
                accountFileUrl = (String) hm.get("accountFileUrl");
                String privateKeyPath = "";
                if (hm.containsKey("privateKeyPath")) {
                    privateKeyPath = (String) hm.get("privateKeyPath");
                    String privateKeyPwd = "";
                    if (hm.containsKey("privateKeyPwd")) {
                        privateKeyPwd = (String) hm.get("privateKeyPwd");
                        // The gateway takes the compact date, so a date in yyyy-MM-dd form becomes
                        // yyyyMMdd.
                        date = date.replaceAll("-", "");
                        String suffix = ".txt";
                        //签名
                        NetpaySignature nps = new NetpaySignature();
                        StringBuilder srcData = new StringBuilder();
                        srcData.append("merCode=").append(merCode);
                        srcData.append("&checkDate=").append(date);
                        srcData.append("&transType=").append(type);
                        // The signature covers the plain merCode, checkDate and transType string
                        // and uses the key file and password. The query actually sent is rebuilt
                        // with each value URL-encoded in the same order, and the signature itself
                        // is URL-encoded as well.
                        String signedData = nps.sign("SHA1withRSA", srcData.toString(), privateKeyPath, privateKeyPwd);
                        //url参数编码过程
                        srcData = new StringBuilder();
                        srcData.append("merCode=").append(URLEncoder.encode(merCode, "UTF-8"));
                        srcData.append("&checkDate=").append(URLEncoder.encode(date, "UTF-8"));
                        srcData.append("&transType=").append(URLEncoder.encode(type, "UTF-8"));
                        signedData = URLEncoder.encode(signedData, "UTF-8");

                        String downloadUrl = accountFileUrl + "?" + srcData + "&sign=" + signedData;
                        InputStream inStream = IsoneBaseEngine.fileService.getInputStream(downloadUrl);
                        // A null stream is reported as a read failure. Otherwise the stream is
                        // stored as a new .txt file, and a blank fileId is reported as a fetch
                        // failure.
                        if (inStream != null) {
                            String fileId = IsoneBaseEngine.fileService.uploadFile(inStream, suffix);

                            if (StringUtils.isBlank(fileId)) {
                                jResult.put("success", false);
                                jResult.put("msg", "获取对账文件失败");
                                return jResult;
                            }
                            String columnId = "head_merchant_FilePublicColumnRoot";
                            // For example, merCode M, a compact date yyyyMMdd and type 01 give the
                            // name M_yyyyMMdd_01.txt.
                            String fileName = merCode + "_" + date + "_" + type + suffix;
                            JSONObject jFile = new JSONObject();
                            jFile.put("fileId", fileId);
                            jFile.put("fileName", fileName);
                            jFile.put("columnId", columnId);
                            IsoneBaseEngine.fileService.addFile(jFile, columnId);

                            // The record keeps the compact yyyyMMdd date, unlike the dashed date
                            // that exec passes to the analysis queue.
                            JSONObject accountFile = new JSONObject();
                            accountFile.put("merchantId", merchantId);
                            accountFile.put("fileId", fileId);
                            accountFile.put("fileName", fileName);
                            //对账文件类型，目前为“1”
                            accountFile.put("type", "1");
                            //状态，目前为“0”
                            accountFile.put("state", "0");
                            accountFile.put("date", date);
                            accountFile.put("payInterfaceId", "payi_138");
                            IsoneModulesEngine.paymentReconciliationService.addPaymentAccountFile(accountFile);

                            jResult.put("success", true);
                            jResult.put("fileId", fileId);
                            jResult.put("fileName", fileName);
                            // id is read back from jFile after addFile. optString gives an empty
                            // string if addFile set no id.
                            jResult.put("id", jFile.optString("id"));
                            return jResult;
                        } else {
                            jResult.put("success", false);
                            jResult.put("msg", "读取对账文件失败");
                            return jResult;
                        }
                    } else {
                        jResult.put("success", false);
                        jResult.put("msg", "支付接口未配置privateKeyPwd，请与管理员联系！");
                        return jResult;
                    }
                } else {
                    jResult.put("success", false);
                    jResult.put("msg", "支付接口未配置privateKeyPath，请与管理员联系！");
                    return jResult;
                }
            } else {
                jResult.put("success", false);
                jResult.put("msg", "支付接口未配置accountFileUrl，请与管理员联系！");
                return jResult;
            }
        } else {
            jResult.put("success", false);
            jResult.put("msg", "支付接口未配置merCode，请与管理员联系！");
            return jResult;
        }
    }

    /**
     * 每天执行三次 12:35 14:35 16:35
     *
     * @param date
     * @param execTime 执行时间（0,1,2）默认为0,每次递增1
     * @return
     */
    private static long getExecTime(String date, int execTime) {
        //当前日期，并不是执行日期
        if (execTime == 0) {
            // Each attempt number maps to a fixed time on date plus one day, so date D with
            // execTime 2 gives D+1 at 16:35. 24*60*60*1000 is 86,400,000, well within int range.
            date += " 12:35:00";
            return DateUtil.getLongTime(date) + 24 * 60 * 60 * 1000;
        }
        if (execTime == 1) {
            date += " 14:35:00";
            return DateUtil.getLongTime(date) + 24 * 60 * 60 * 1000;
        }
        if (execTime == 2) {
            date += " 16:35:00";
            return DateUtil.getLongTime(date) + 24 * 60 * 60 * 1000;
        }
        // Any other count, including the 3 that exec produces after the third attempt, returns -1,
        // which every caller treats as a signal not to schedule.
        return -1;
    }

}

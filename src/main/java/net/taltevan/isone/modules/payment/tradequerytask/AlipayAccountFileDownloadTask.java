/*
 * Runs a scheduled job that downloads one day's reconciliation zip over SFTP for a single payment
 * configuration, stores the bytes and records an account-file entry. addTaskQueue parses the JSON
 * params and defaults a blank date to today. It asks AccountFileDownloadUtil.getExecTime for a run
 * time from the date and run count, and submits a fresh task unless that time is -1. exec
 * increments the run count, reads merchant and SFTP settings by paymentId and downloads the file.
 * When settings are missing, the file is empty or anything throws, it re-queues the same date with
 * the higher count. On success it records the file, then chains the next day with the count reset.
 * Each run collects its messages in one buffer that is written to the payment log in the finally
 * block.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import java.sql.Timestamp;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.ftpclient.SFTPClientUtil;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.tradequerytask.utils.AccountFileDownloadUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付宝对账文件下载任务
 * 说明：
 * 1、通过 paymentId 获取支付方式及其参数，从 SFTP 下载对账文件
 * 2、下载完成后保存文件并记录对账文件信息，然后添加下一天的下载任务
 * 3、如果出现失败的情况，则重新加入任务队列
 * params 参数格式json
 * {
 * "paymentId":"",
 * "date":"yyyy-MM-dd",   -- 对账日期
 * "execTime":0			-- 执行次数
 * }
 *
 */
public class AlipayAccountFileDownloadTask implements ITask {
    private static Log log = LogFactory.getLog(AlipayAccountFileDownloadTask.class);
    /**
     * The raw JSON text given to init; exec reparses it on every run, and it is the only
     * per-instance state.
     */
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
     * 添加支付宝对账文件下载任务队列
     *
     * @param params json格式的任务参数
     */
    public static void addTaskQueue(String params) {
        if (StringUtils.isBlank(params)) {
            return;
        }
        try {
            JSONObject jParam = new JSONObject(params);
            String date = jParam.optString("date");
            // A missing execTime reads as 0.
            int execTime = jParam.optInt("execTime");
            if (StringUtils.isBlank(date)) {
                date = DateUtil.getShortDate(System.currentTimeMillis());
            }
            long when = AccountFileDownloadUtil.getExecTime(date, execTime);
            // A result of -1 means nothing is submitted, so scheduling for this date ends here.
            if (when != -1) {
                // Each submission gets its own instance holding its own params string.
                AlipayAccountFileDownloadTask task = new AlipayAccountFileDownloadTask();
                task.init(params);
                IsoneJobsEngine.taskRunner.submit(task, when);
            }
        } catch (Exception e) {
            // Failures are only printed and logged; callers never see an exception from this
            // method.
            e.printStackTrace();
            log.error("添加支付宝对帐文件下载队列失败,原因为:" + ExceptionUtil.getStackMsg(e));
        }
    }

    /**
     * 添加下一天的对帐文件任务
     *
     * @param jParam 当前任务参数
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
            //明天
            Timestamp timestamp = DateUtil.getDateTimeFormatByString(date, "yyyy-MM-dd");
            // Adds one day in milliseconds (24*60*60*1000 = 86,400,000) to the parsed date and
            // formats the result back to yyyy-MM-dd.
            long nextTime = timestamp.getTime() + 1000 * 60 * 60 * 24;
            date = DateUtil.getShortDate(nextTime);
            jParam.put("date", date);
            // The next day starts its own run count from 0, not from the count of the run that
            // just succeeded.
            jParam.put("execTime", 0);
            addTaskQueue(jParam.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            log.error("添加支付宝第二天对帐文件下载队列失败,原因为:" + ExceptionUtil.getStackMsg(e));
        }

    }

    @Override
    public void exec() throws Exception {
        // This return happens before the try, so no download log is written for blank params.
        if (StringUtils.isBlank(params)) {
            return;
        }
        final long currTime = System.currentTimeMillis();
        final StringBuffer bufferLogs = new StringBuffer();
        bufferLogs.append("【^_^】开始下载支付宝对账文件,现在时间:" + DateUtil.getLongDate(currTime) + "\n");
        bufferLogs.append("【^_^】初始化参数为:" + params + "\n");
        JSONObject jParam = null;
        try {
            jParam = new JSONObject(params);
            // The count is incremented before any work, so every re-queue below passes the higher
            // count to getExecTime.
            int execTime = jParam.optInt("execTime") + 1;
            jParam.put("execTime", execTime);//设置当前次数

            bufferLogs.append("【^_^】当前执行次数为:" + execTime + "\n");
            // Unlike addTaskQueue, exec does not default a blank date; the remote path and file
            // name would then be built from an empty string.
            final String date = jParam.optString("date");
            final String yyyyMMdd = StringUtils.replace(date, "-", "");
            final String paymentId = jParam.optString("paymentId");
            JSONObject jPayment = IsoneModulesEngine.merchantPaymentService.getMerchantPayment(paymentId);
            final String merchantId = jPayment.optString("merchantId");
            ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
            String sftpHost = (String) hm.get("sftpHost");
            String sftpPort = (String) hm.get("sftpPort");
            String sftpUsername = (String) hm.get("sftpUsername");
            String sftpPassword = (String) hm.get("sftpPassword");

            String sftpClientTimeout = (String) hm.get("sftpClientTimeout");
            String partner = (String) hm.get("partner");
            String rootPath = (String) hm.get("remotePath");

            // A blank port falls back to 22. A non-numeric port throws, and the catch block
            // re-queues the run.
            int port = StringUtils.isBlank(sftpPort) ? 22 : Integer.parseInt(sftpPort);
            // With rootPath "/bill", partner "P1" and compact date D, this gives remotePath
            // "/bill/D/" and remoteFileName "D_P1.zip".
            String remotePath = rootPath + "/" + yyyyMMdd + "/";
            String remoteFileName = yyyyMMdd + "_" + partner + ".zip";
            // The password is not written to the log buffer.
            bufferLogs.append("【^_^】所需参数为:sftpHost=" + (StringUtils.isBlank(sftpHost) ? "" : sftpHost) + ",");
            bufferLogs.append("sftpPort=" + port + ",")
                    .append("sftpUsername=" + (StringUtils.isBlank(sftpUsername) ? "" : sftpUsername) + ",")
                    .append("remotePath=" + remotePath + ",")
                    .append("remoteFileName=" + remoteFileName + ",")
                    .append("partner=" + (StringUtils.isBlank(partner) ? "" : partner) + "\n");
            // Port and timeout are optional; the other five settings are required. If one is
            // missing, the same date is re-queued, and the finally block still writes the log.
            if (StringUtils.isBlank(sftpHost) || StringUtils.isBlank(sftpUsername)
                    || StringUtils.isBlank(sftpPassword) || StringUtils.isBlank(partner)
                    || StringUtils.isBlank(rootPath)) {
                bufferLogs.append("【^_^】所需参数不能为空,请与管理员联系。\n");
                addTaskQueue(jParam.toString());
                return;
            }
            SFTPClientUtil sftpClientUtil = new SFTPClientUtil();
            sftpClientUtil.setHost(sftpHost);
            sftpClientUtil.setPort(port);
            sftpClientUtil.setUsername(sftpUsername);
            sftpClientUtil.setPassword(sftpPassword);

            if (StringUtils.isNotBlank(sftpClientTimeout)) {
                sftpClientUtil.setClientTimeout(Integer.parseInt(sftpClientTimeout));
            }
            byte[] bytes = sftpClientUtil.downloadFile(remotePath, remoteFileName, true);
            // A null or zero-length download is treated as "not available yet" and retried through
            // the queue.
            if (bytes == null || bytes.length == 0) {
                bufferLogs.append("【^_^】下载的文件为空！\n");
                addTaskQueue(jParam.toString());
                return;
            }
            // The fresh id is both the storage key of the bytes and the fileId in the record,
            // linking the two.
            String id = AccountFileDownloadUtil.getNewId();
            StaticPigeonEngine.pigeon.getFlexObjectFactory().saveBytes(id, bytes);
            JSONObject accountFile = new JSONObject();
            accountFile.put("merchantId", merchantId);
            accountFile.put("fileId", id);
            accountFile.put("fileName", remoteFileName);
            accountFile.put("type", "1");
            accountFile.put("state", "0");
            accountFile.put("date", yyyyMMdd);
            accountFile.put("payInterfaceId", "payi_100");
            IsoneModulesEngine.paymentReconciliationService.addPaymentAccountFile(accountFile);
            // This call gets the dashed date, while the record above stores the compact yyyyMMdd
            // form.
            AccountFileDownloadUtil.addToAccountTask("payi_100", date);
            bufferLogs.append("【^_^】下载对账文件成功。\n");
            // The next day is queued only after the file is saved and recorded.
            addNextDayTaskQueue(jParam);
        } catch (Exception e) {
            e.printStackTrace();
            bufferLogs.append("【^_^】下载对账文件失败,出现异常:" + ExceptionUtil.getStackMsg(e) + "\n");
            // If params failed to parse, jParam is still null, so the raw params are re-queued
            // with their original, unincremented count.
            addTaskQueue(jParam != null ? jParam.toString() : params);
        } finally {
            // An error while writing the log is only printed, so it never propagates out of exec.
            try {
                bufferLogs.append("【^_^】下载对账文件结束\n");
                PaymentLogUtil.addAccountFileDownloadLog("payi_100", "head_merchant",
                        bufferLogs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

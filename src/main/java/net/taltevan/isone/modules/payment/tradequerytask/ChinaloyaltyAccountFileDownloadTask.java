/*
 * Schedules and runs a job that fetches one day's reconciliation file over FTP for one payment
 * configuration, stores the bytes and records the file. addTaskQueue parses the JSON params (date,
 * execTime, paymentId), asks AccountFileDownloadUtil.getExecTime for a start time and submits a
 * new task to the job runner. exec raises execTime and loads the FTP settings by paymentId, then
 * downloads a file whose name comes from the date. When settings are missing, the download is
 * empty or an exception occurs, it requeues the same date with the higher count. On success it
 * queues the following day with execTime reset to 0, and every run writes its collected log text
 * at the end.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import java.sql.Timestamp;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.ftpclient.FTPClientUtil;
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
 *  下载华润银商预付卡对账文件
 * 
 */
public class ChinaloyaltyAccountFileDownloadTask implements ITask {

	private static Log log = LogFactory.getLog(ChinaloyaltyAccountFileDownloadTask.class);

	/**
	 * Raw JSON string handed to init; exec does nothing when it is blank.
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
	 * A missing date defaults to today's short date, and a missing execTime reads as 0 through
	 * optInt. When getExecTime returns -1 nothing is submitted, which is what ends the requeue
	 * chain for a date. Parse or scheduling errors are only logged.
	 */
	public static void addTaskQueue(String params) {
		if (StringUtils.isBlank(params)) {
			return;
		}
		try {
			JSONObject jParam = new JSONObject(params);
			String date = jParam.optString("date");
			int execTime = jParam.optInt("execTime");
			if (StringUtils.isBlank(date)) {
				date = DateUtil.getShortDate(System.currentTimeMillis());
			}
			long when = AccountFileDownloadUtil.getExecTime(date, execTime);
			if (when != -1) {
				ChinaloyaltyAccountFileDownloadTask task = new ChinaloyaltyAccountFileDownloadTask();
				task.init(params);
				IsoneJobsEngine.taskRunner.submit(task, when);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error("添加华润银商预付卡对帐文件下载队列失败,原因为:" + ExceptionUtil.getStackMsg(e));
		}
	}

	/**
	 * 添加第二天的对账文件下载任务
	 * 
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
			// Adds 86,400,000 ms (24 hours) to the parsed day, then formats the result back to the
			// short date form.
			long nextTime = timestamp.getTime() + 86400000L;
			date = DateUtil.getShortDate(nextTime);
			jParam.put("date", date);
			// Resets the attempt count so the new day starts again from zero.
			jParam.put("execTime", 0);
			addTaskQueue(jParam.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			log.error("添加华润银商预付卡第二天对帐文件下载队列失败,原因为:" + ExceptionUtil.getStackMsg(e));
		}
	}

	@Override
	public void exec() throws Exception {
		if (StringUtils.isBlank(params)) {
			return;
		}
		long currTime = System.currentTimeMillis();
		StringBuffer bufferLogs = new StringBuffer();
		bufferLogs.append("【^_^】开始下载华润银商预付对账文件,现在时间:" + DateUtil.getLongDate(currTime) + "\n");
		bufferLogs.append("【^_^】初始化参数为:" + params + "\n");

		JSONObject jParam = null;
		try {
			jParam = new JSONObject(params);
			// The count goes up before any work so each requeue below carries it. For example,
			// params holding execTime 2 give 3 here, and getExecTime then sees 3.
			int execTime = jParam.optInt("execTime") + 1;
			jParam.put("execTime", execTime);
			bufferLogs.append("【^_^】当前执行次数为:" + execTime + "\n");

			String date = jParam.optString("date");
			// Drops the dashes, so a yyyy-MM-dd date becomes eight digits for the file name and
			// the stored record.
			String yyyyMMdd = StringUtils.replace(date, "-", "");
			String paymentId = jParam.optString("paymentId");
			JSONObject jPayment = IsoneModulesEngine.merchantPaymentService.getMerchantPayment(paymentId);
			String merchantId = jPayment.optString("merchantId");
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);

			// FTP方式
			String ftpHost = (String) hm.get("ftpHost");
			String ftpPort = (String) hm.get("ftpPort");
			String ftpUsername = (String) hm.get("ftpUsername");
			String ftpPassword = (String) hm.get("ftpPassword");
			String ftpClientTimeout = (String) hm.get("ftpClientTimeout");
			// A blank port falls back to 21. A non-numeric port throws, is caught below and causes
			// a requeue.
			int port = StringUtils.isBlank(ftpPort) ? 21 : Integer.parseInt(ftpPort);
			String remotePath = (String) hm.get("remotePath");
			String remoteFileName ="OnlineCheck"+ yyyyMMdd + ".z";

			
			bufferLogs.append("【^_^】所需参数为:ftpHost=" + (StringUtils.isBlank(ftpHost) ? "" : ftpHost) + ",");
			bufferLogs.append("sftpPort=" + port + ",").append(
					"sftpUsername=" + (StringUtils.isBlank(ftpUsername) ? "" : ftpUsername) + ",").append(
					"remotePath=" + (StringUtils.isBlank(remotePath) ? "" : remotePath) + ",").append(
					"remoteFileName=" + remoteFileName + "\n");
			// The password is checked here but never added to the log buffer.
			if (StringUtils.isBlank(ftpHost) || StringUtils.isBlank(ftpUsername) || StringUtils.isBlank(ftpPassword)
					|| StringUtils.isBlank(remotePath)) {
				bufferLogs.append("【^_^】所需参数不能为空,请与管理员联系。\n");
				// Requeues the same date with the incremented count, and the finally block still
				// writes the log.
				addTaskQueue(jParam.toString());
				return;
			}

			FTPClientUtil ftp = new FTPClientUtil();
			ftp.setHost(ftpHost);
			ftp.setPort(port);
			ftp.setUsername(ftpUsername);
			ftp.setPassword(ftpPassword);
			ftp.setBinaryTransfer(true);
			ftp.setPassiveMode(false);
			ftp.setEncoding("utf-8");
			if (StringUtils.isNotBlank(ftpClientTimeout)) {
				ftp.setClientTimeout(Integer.parseInt(ftpClientTimeout));
			}
			byte[] bytes = ftp.downloadFile(remotePath, remoteFileName, true);
			// A null or empty result is treated as not yet available and retried later.
			if (bytes == null || bytes.length == 0) {
				bufferLogs.append("【^_^】下载的文件为空！\n");
				addTaskQueue(jParam.toString());
				return;
			}
			// The bytes are saved under a fresh id, and the record below refers to them through
			// fileId.
			String id = AccountFileDownloadUtil.getNewId();
			StaticPigeonEngine.pigeon.getFlexObjectFactory().saveBytes(id, bytes);
			JSONObject accountFile = new JSONObject();
			accountFile.put("merchantId", merchantId);
			accountFile.put("fileId", id);
			accountFile.put("fileName", remoteFileName);
			accountFile.put("type", "1");
			accountFile.put("state", "0");
			accountFile.put("date", yyyyMMdd);
			accountFile.put("payInterfaceId", "payi_10");
			IsoneModulesEngine.paymentReconciliationService.addPaymentAccountFile(accountFile);

			// Uses the dashed date form, not yyyyMMdd, and runs only after the file record has
			// been added.
			AccountFileDownloadUtil.addToAccountTask("payi_10", date);

			bufferLogs.append("【^_^】下载对账文件成功。\n");

			// Reached only after a successful download and save, so the next day is queued once
			// per successful run.
			addNextDayTaskQueue(jParam);
		} catch (Exception e) {
			e.printStackTrace();
			bufferLogs.append("【^_^】下载对账文件失败,出现异常:" + ExceptionUtil.getStackMsg(e) + "\n");
			// Requeue with the updated attempt count, or the original params if jParam was not parsed.
			addTaskQueue(jParam != null ? jParam.toString() : params);
		} finally {
			// Runs on every path, early returns included. A failure while writing the log is
			// swallowed so it cannot replace the task's own outcome.
			try {
				bufferLogs.append("【^_^】下载对账文件结束\n");
				PaymentLogUtil.addAccountFileDownloadLog("payi_135", "head_merchant",
						bufferLogs.toString());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
}

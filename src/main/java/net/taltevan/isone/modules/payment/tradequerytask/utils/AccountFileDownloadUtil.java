/*
 * Builds ids and run times for account-file reconciliation and queues a delayed reconciliation
 * job. getNewId takes the next number from the platform id generator under the
 * "AccountFileDownload" sequence. getExecTime turns a trade date and a time slot into a run time
 * on the following day. addToAccountTask packs the payment interface and trade date into a
 * JavaScript task and submits it to the jobs engine to run thirty seconds later.
 */
package net.taltevan.isone.modules.payment.tradequerytask.utils;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.jobs.impl.JavascriptTask;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AccountFileDownloadUtil {

	public static String getNewId()throws Exception{
		return "accFile_"+StaticPigeonEngine.pigeon.getIdGenerator().getId("AccountFileDownload");
	}

	/**
	 * Slots 0, 1 and 2 pick 10:30, 12:30 and 16:30 on the given date, and 86,400,000 ms (one day)
	 * is then added. For example, date D with slot 1 yields 12:30 on the day after D. Any other
	 * slot returns -1.
	 */
	public static long getExecTime(String date, int execTime) {
		if(execTime==0) {
			date = date + " 10:30:00";
			return DateUtil.getLongTime(date)+24*60*60*1000;
		}else if(execTime==1) {
			date = date + " 12:30:00";
			return DateUtil.getLongTime(date)+24*60*60*1000;
		}else if(execTime==2) {
			date = date + " 16:30:00";
			return DateUtil.getLongTime(date)+24*60*60*1000;
		}
		return -1;
	}

	/**
	 * 添加对账任务
	 * @param payInterfaceId   支付接口ID
	 * @param date   交易时间
	 */
	public static void addToAccountTask(String payInterfaceId, String date){
		try{
			// A blank interface id or date submits nothing.
			if(StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(date)){
				return;
			}
			JSONObject jParam=new JSONObject();
			jParam.put("appId", "BalanceAccount");
			jParam.put("pageId", "services/BalanceCreateService.jsx");

			JSONObject runParam=new JSONObject();
			runParam.put("payID", payInterfaceId);
			runParam.put("payDate", date);
			jParam.put("params", runParam);
			long when=System.currentTimeMillis()+1000*30;  //30秒后
			JavascriptTask task = new JavascriptTask();
			task.init(jParam.toString());
			IsoneJobsEngine.taskRunner.submit(task, when);
		}catch (Exception e) {
			e.printStackTrace();
			System.out.println("===========触发对账app生成报表异常：payInterfaceId="+payInterfaceId+",date="+date);
		}
	}
}

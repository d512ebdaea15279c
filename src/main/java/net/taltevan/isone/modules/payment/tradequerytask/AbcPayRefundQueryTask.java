/*
 * Polls the bank's order query for a refund until it reports the refund done, then records the
 * refund's serial number and amount through RefundQueryHelper. addTaskQueue schedules an instance
 * on the shared job runner with a delay chosen from the refund's retry count. exec reads the
 * refund document first and stops if it is missing or the refund record is already marked done. A
 * failed query, an unfinished status, a failed update or an exception queues the task again.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import com.abc.pay.client.JSON;
import com.abc.pay.client.ebus.QueryOrderRequest;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RefundQueryHelper;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 中国农业银行支付退款查询
 * 
 */
public class AbcPayRefundQueryTask implements ITask {

	/**
	 * JSON text holding payInterfaceId, payRecId, refundRecId, refundDocId, orderNo and
	 * merchantModel.
	 */
	private String params;

	@Override
	public void init(String params) throws Exception {
		this.params = params;
	}

	@Override
	public String getParams() throws Exception {
		return this.params;
	}

	/**
	 * 加入处理队列
	 * 
	 * @param params
	 * @throws Exception
	 */
	public static void addTaskQueue(String params) throws Exception {
		if (StringUtils.isBlank(params)) {
			return;
		}
		JSONObject jParams = new JSONObject(params);
		String payInterfaceId = jParams.optString("payInterfaceId");
		String payRecId = jParams.optString("payRecId");
		if (StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(payRecId)) {
			return;
		}
		AbcPayRefundQueryTask task = new AbcPayRefundQueryTask();
		String refundRecId = jParams.optString("refundRecId");
		// The retry count is kept per payment interface, payment record and refund record; a
		// missing refundRecId is passed as an empty string.
		int times = RefundQueryHelper.getQueryTimes(payInterfaceId, payRecId, refundRecId);
		long when = RefundQueryHelper.getExecTime(times);
		// 如果超过规定的查询次数，则不允许放入队列中
		if (when != -1) {
			task.init(params);
			IsoneJobsEngine.taskRunner.submit(task, when);
			RefundQueryHelper.updateQueryTimes(payInterfaceId, payRecId, refundRecId, 1);
		}
	}

	/**
	 * 查询
	 */
	@Override
	public void exec() throws Exception {
		if (StringUtils.isBlank(this.params)) {
			return;
		}
		StringBuffer bufferLogs = new StringBuffer();
		// Empty until params parse, so the finally block can still log.
		String refundRecId = "";
		try {
			JSONObject jParam = new JSONObject(params);
			refundRecId = jParam.optString("refundRecId");
			long currTime = System.currentTimeMillis();
			bufferLogs.append(DateUtil.getLongDate(currTime)).append("【^-^】中国农业银行支付退款查询开始\n");
			bufferLogs.append("【^-^】所需参数为:").append(params.toString() + "\n");
			JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(jParam.optString("refundDocId"));
			// A missing refund document ends the task without queuing it again.
			if (jRefundDoc != null) {
				bufferLogs.append("【^-^】退款订单号为:").append(RefundUtil.getOrderAliasCode(jRefundDoc) + "\n");
				JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
				// 获得退款记录
				JSONObject jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);
				// 如果此退款单已经退款成功了就不需要退款了
				if (jRefundRec != null) {
					String state = jRefundRec.optString("state");
					if (StringUtils.equals("1", state)) {
						bufferLogs.append("【^-^】此退款单已经退款成功不需要重新退款\n");
						return;
					}
				}
			} else {
				return;
			}

			// 构造查询订单请求对象
			QueryOrderRequest tQueryRequest = new QueryOrderRequest();
			// 设置查询请求参数
			tQueryRequest.queryRequest.put("PayTypeID", "Refund");
			tQueryRequest.queryRequest.put("OrderNo", jParam.optString("orderNo")); // 原商户订单号
			tQueryRequest.queryRequest.put("QueryDetail", "1");

			// 以post方式提交请求
			JSON tResponse = tQueryRequest.extendPostRequest(jParam.optInt("merchantModel", 1));
			// 查询结果
			String returnCode = tResponse.GetKeyValue("ReturnCode");
			// Any return code other than "0000" is treated as a failed query and queued again.
			if (!StringUtils.equals("0000", returnCode)) {
				bufferLogs.append("【^-^】退款查询交易失败,返回码为:" + returnCode + ",错误信息为:" + tResponse.GetKeyValue("ErrorMessage") + "\n");
				addTaskQueue(params);
				return;
			}
			// 状态
			String status = tResponse.GetKeyValue("Status");
			// Only status "05" leads to the state update; other statuses are logged and retried.
			if (!StringUtils.equals("05", status)) {
				bufferLogs.append("【^-^】查询状态为:" + status + "\n");
				addTaskQueue(params);
				return;
			}
			// 查询该退款的退款流水
			String invoiceNo = tResponse.GetKeyValue("iRspRef");
			// 退款金额
			String refundAmountStr = tResponse.GetKeyValue("OrderAmount");
			long refundAmount = PriceUtil.multiply100(refundAmountStr);
			// 更新退款状态
			JSONObject jResult = RefundQueryHelper.updateRefundState(invoiceNo, String.valueOf(refundAmount), refundRecId);
			bufferLogs.append("处理结果为:").append(jResult.toString() + "\n");
			// 如果更新退款状态不成功
			String state = jResult.optString("status");
			// Any status other than "0" from the update schedules another query.
			if (!StringUtils.equals("0", state)) {
				addTaskQueue(params);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Only the exception message is logged here, while the stack trace goes to standard
			// error.
			bufferLogs.append("【^-^】退款查询出现异常：").append(e.getMessage() + "\n");
			// 出现异常的情况也要重新放入队列中
			addTaskQueue(params);
		} finally {
			try {
				bufferLogs.append("【^-^】系统处理数据结束\n");
				// The log is stored under refundRecId, which stays empty if params failed to
				// parse.
				PaymentLogUtil.addLogByRefundRecId(refundRecId, "refundQuery", bufferLogs.toString());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
}

/*
 * Polls the bank's order query for one payment record until it is paid, then passes the paid
 * amount and bank serial number to the order update handler. addTaskQueue schedules an instance on
 * the shared job runner with a delay that depends on how often this record has been queried. exec
 * first checks local payment state, then queries the bank. A failed or unfinished query, a failed
 * update or an exception calls addTaskQueue again, so retries continue until QueryHelper stops
 * returning a delay.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import com.abc.pay.client.JSON;
import com.abc.pay.client.ebus.QueryOrderRequest;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 中国农业银行支付查询
 * 
 */
public class AbcPayQueryTask implements ITask {

	/**
	 * JSON text read by exec and addTaskQueue: payInterfaceId, payRecId, optional
	 * realPayRecInnerId, payTypeID and merchantModel.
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
		// Both ids are required for the retry counter; without them the request is dropped
		// silently and never scheduled.
		if (StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(payRecId)) {
			return;
		}
		String realPayRecInnerId = jParams.optString("realPayRecInnerId");

		// The inner id is looked up once and written back into params, so the scheduled task and
		// every later requeue carry it and skip this lookup.
		if (StringUtils.isBlank(realPayRecInnerId)) {
			realPayRecInnerId = QueryHelper.getInnerId(payRecId);
			jParams.put("realPayRecInnerId", realPayRecInnerId);
			params = jParams.toString();
		}

		// When the stored count has passed the allowed number of queries, getExecTime returns -1
		// and nothing is scheduled, which ends the retry chain.
		int times = QueryHelper.getQueryTimes(payInterfaceId, realPayRecInnerId);
		long when = QueryHelper.getExecTime(times);
		// 如果超过规定的查询次数，则不允许放入队列中
		if (when != -1) {
			AbcPayQueryTask task = new AbcPayQueryTask();
			task.init(params);
			IsoneJobsEngine.taskRunner.submit(task, when);
			// The counter goes up only after a task was actually submitted, so rejected requests
			// do not use up attempts.
			QueryHelper.updateQueryTimes(payInterfaceId, realPayRecInnerId, 1);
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
		// Log text is gathered here and written once in the finally block, so early returns are
		// logged too.
		StringBuffer bufferLogs = new StringBuffer();
		// Starts empty so the finally block has a key to log under even if the params cannot be
		// parsed.
		String out_trade_no = "";

		try {
			JSONObject jParam = new JSONObject(params);
			out_trade_no = jParam.optString("payRecId");
			// A real pay record keeps its state in the real-pay-record service, while other ids
			// are checked through the order's process and pay states.
			if (RealPayRecordUtil.isRealPayRec(out_trade_no)) {
				String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
				RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
				// 1.如果支付已经成功,则不需要在处理
				if (rpr != null) {
					// A missing record does not stop the query; only a record already marked
					// "paid" does.
					if ("paid".equals(rpr.getPayState())) {
						bufferLogs.append(out_trade_no).append(",支付记录已支付成功，不需要再查询\n");
						return;
					}
				}
			} else {
				String orderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
				JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
				JSONObject jStates = OrderUtil.getStates(jOrder);
				OrderState processState = OrderUtil.getProcessStateValue(jStates);
				OrderState payState = OrderUtil.getPayStateValue(jStates);
				// 1.如果支付已经成功,则不需要在处理
				if (StringUtils.equals("p111", processState.name())) {
					return;
				} else if (StringUtils.equals("p201", payState.name())) {
					bufferLogs.append(out_trade_no).append(",支付记录已支付成功，不需要再查询\n");
					return;
				}
			}

			long currTime = System.currentTimeMillis();
			bufferLogs.append("【^-^】" + DateUtil.getLongDate(currTime)).append(",中国农业银行支付查询开始\n");
			bufferLogs.append("【^-^】所需参数为:").append(params.toString() + "\n");
			// 构造查询订单请求对象
			QueryOrderRequest tQueryRequest = new QueryOrderRequest();
			// 设置查询请求参数
			tQueryRequest.queryRequest.put("PayTypeID", jParam.optString("payTypeID"));
			tQueryRequest.queryRequest.put("OrderNo", out_trade_no); // 原商户订单号
			tQueryRequest.queryRequest.put("QueryDetail", "1");

			// 以post方式提交请求
			JSON tResponse = tQueryRequest.extendPostRequest(jParam.optInt("merchantModel", 1));
			// 查询结果
			String returnCode = tResponse.GetKeyValue("ReturnCode");
			// Any return code other than "0000" counts as a failed query and is retried through
			// addTaskQueue.
			if (!StringUtils.equals("0000", returnCode)) {
				bufferLogs.append("【^-^】查询交易失败,返回码为:" + returnCode + ",错误信息为:" + tResponse.GetKeyValue("ErrorMessage") + "\n");
				addTaskQueue(params);
				return;
			}
			// 状态
			String status = tResponse.GetKeyValue("Status");
			// Only status "04" goes on to the update; any other status is logged and queued again.
			if (!StringUtils.equals("04", status)) {
				bufferLogs.append("【^-^】查询状态为:" + status + "\n");
				addTaskQueue(params);
				return;
			}
			// 交易流水
			String tradeNo = tResponse.GetKeyValue("iRspRef");
			// 交易金额
			String orderAmount = tResponse.GetKeyValue("OrderAmount");
			// The bank's amount string is converted by PriceUtil into the long total_fee handed to
			// the order handler.
			long tranAmount = PriceUtil.multiply100(orderAmount);

			JSONObject jReturnInfo = new JSONObject();
			jReturnInfo.put("total_fee", tranAmount);
			jReturnInfo.put("tranSerialNo", tradeNo);
			jReturnInfo.put("payRecId", out_trade_no);
			jReturnInfo.put("payInterfaceId", QueryHelper.getPayInterfaceId(getParams()));

			JSONObject jResult = QueryHelper.updateOrderHandler(jReturnInfo);
			// The handler reports success as status "0"; any other value is logged with its msg
			// and retried.
			if (StringUtils.equals("0", jResult.optString("status"))) {
				bufferLogs.append("【^-^】查询修改支付记录成功\n");
			} else {
				bufferLogs.append("【^-^】修改支付记录失败,失败原因:" + jResult.optString("msg"));
				addTaskQueue(jParam.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			bufferLogs.append("【^-^】：支付查询出现异常:\n").append(ExceptionUtil.getStackMsg(e));
			// 出现异常的情况也要重新放入队列中
			addTaskQueue(params);
		} finally {
			try {
				bufferLogs.append("【^-^】：系统处理数据结束\n");
				// Log write failures are only printed, so they never hide the outcome of the
				// query.
				PaymentLogUtil.addLogByRealPayRecId(out_trade_no, "payQuery", bufferLogs.toString());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

}

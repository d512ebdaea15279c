/*
 * Polls the YiJiFu gateway for the outcome of one payment. When the trade is finished, it passes
 * the paid amount to QueryHelper to update the matching order or real-pay record. The JSON string
 * given to init drives everything: exec reads the gateway settings, the signing key and the trade
 * or out-order number from it. addTaskQueue is the entry point: it normalises those parameters and
 * submits a new task to the job runner, with a delay chosen from how many queries were already
 * made. exec calls addTaskQueue again on transient outcomes, so the query repeats until
 * QueryHelper stops supplying an execution time.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.yijifuutil.YiJiFuUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 易极付支付结果的主动查询任务，实现ITask接口
 */
public class YiJiFuPayQueryTask implements ITask {

	/**
	 * Raw JSON parameters set by init; exec reparses them on every run, and retries reuse them
	 * unchanged.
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
	 * Blank input, or parameters lacking payInterfaceId or payRecId, are silently ignored, so
	 * callers cannot tell whether a task was scheduled.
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
		String realPayRecInnerId = jParams.optString("realPayRecInnerId");
		// The inner id is resolved once and written back into the JSON, so later retries reuse it
		// and the query counter stays under the same key.
		if (StringUtils.isBlank(realPayRecInnerId)) {
			realPayRecInnerId = QueryHelper.getInnerId(payRecId);
			jParams.put("realPayRecInnerId", realPayRecInnerId);
			params = jParams.toString();
		}
		int times = QueryHelper.getQueryTimes(payInterfaceId, realPayRecInnerId);
		long when = QueryHelper.getExecTime(times);
		// A time of -1 ends the retry chain; the counter is bumped only when a task is actually
		// submitted.
		if (when != -1) {
			YiJiFuPayQueryTask task = new YiJiFuPayQueryTask();
			task.init(params);
			IsoneJobsEngine.taskRunner.submit(task, when);
			QueryHelper.updateQueryTimes(payInterfaceId, realPayRecInnerId, 1);
		}
	}

	@Override
	public void exec() throws Exception {
		// Blank parameters return before the try block, so no payment log is written for them.
		if (StringUtils.isBlank(params)) {
			return;
		}
		StringBuffer bufferLogs = new StringBuffer();
		String out_trade_no = "";
		try {
			JSONObject jParam = new JSONObject(params);
			out_trade_no = jParam.optString("payRecId");
			// The local record is checked before calling the gateway, so an already-paid payment
			// is not queried again; real-pay records and ordinary orders keep their paid state in
			// different places.
			if (RealPayRecordUtil.isRealPayRec(out_trade_no)) {
				String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
				RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
				if (rpr != null && "paid".equals(rpr.getPayState())) {
					bufferLogs.append(out_trade_no + ",支付记录已支付成功，不需要再查询\n");
					return;
				}
			} else {
				String orderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
				JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
				JSONObject jStates = OrderUtil.getStates(jOrder);
				OrderState processState = OrderUtil.getProcessStateValue(jStates);
				OrderState payState = OrderUtil.getPayStateValue(jStates);
				// A p111 process state stops the task with no note except the closing log line.
				if (StringUtils.equals("p111", processState.name())) {
					return;
				}
				if (StringUtils.equals("p201", payState.name())) {
					bufferLogs.append(out_trade_no + ",支付记录已支付成功，不需要再查询\n");
					return;
				}
			}
			long currTime = System.currentTimeMillis();
			bufferLogs.append("【^-^】" + DateUtil.getLongDate(currTime) + ",易极付支付查询开始\n");
			// 签名密钥不写入日志
			JSONObject jLogParam = new JSONObject(params);
			jLogParam.remove("key");
			bufferLogs.append("【^-^】所需参数为:" + jLogParam.toString() + "\n");

			
			String currDate = DateUtil.getStringDate(currTime, "yyyyMMddHHmmss");
			// The request serial number is a 14-digit timestamp plus 4 random digits, 18
			// characters in all, and is generated afresh for every attempt.
			String serialNo = currDate + RandomStringUtils.randomNumeric(4);// 查询请求流水号
			
			// This local map shadows the params field for the rest of the try block; getParams
			// below and the catch block still see the field.
			Map<String, Object> params = new ConcurrentHashMapExt<String, Object>();
			params.put("service", jParam.optString("service"));
			params.put("version", jParam.optString("version"));
			params.put("partnerId",  jParam.optString("partnerId"));
			params.put("signType",  jParam.optString("signType"));
			params.put("orderNo", serialNo);
			// A gateway trade number, when present, is used as the lookup key in place of the
			// merchant's outOrderNo.
			if (StringUtils.isNotBlank(jParam.optString("tradeNo"))) {
				params.put("queryType", "tradeNo");
				params.put("tradeNo", jParam.optString("tradeNo"));
			} else {
				params.put("queryType", "outOrderNo");
				params.put("outOrderNo", jParam.optString("outOrderNo"));
			}
			
			String paramStr = YiJiFuUtil.buildPayParams(params, jParam.optString("key"));
			String sign = YiJiFuUtil.md5Sign(paramStr,  jParam.optString("charset"));
			
			// The signature is added only after signing, so it is not part of the signed string.
			params.put("sign", sign);
			bufferLogs.append("【^-^】请求参数为："+params.toString() + "\n");
			String result = HttpUtil.postEx(jParam.optString("payGateway"), params);
			bufferLogs.append("【^-^】返回参数为："+result + "\n");
			if(StringUtils.isBlank(result)){  
		      	bufferLogs.append("【^-^】请求返回参数异常,参数为空\n");
		      	// Empty replies and failed communication are rescheduled, whereas a result other
		      	// than EXECUTE_SUCCESS below is logged and dropped.
		      	addTaskQueue(jParam.toString());
		      	return;
		    }
			
			JSONObject jRetData = new JSONObject(result);
			
			if(!StringUtils.equals(jRetData.optString("success"), "true")){  
				bufferLogs.append("【^-^】调用接口通信失败\n");
				addTaskQueue(jParam.toString());
		      	return;
		    }
			
			if(!StringUtils.equals(jRetData.optString("resultCode"), "EXECUTE_SUCCESS")){  
				bufferLogs.append("【^-^】支付处理失败,返回信息为" + jRetData.optString("resultMessage") + "\n");
		      	return;
		    }
			
			JSONObject jTradeInfo = jRetData.optJSONObject("tradeInfo");
			if( jTradeInfo == null ){
				bufferLogs.append("【^-^】返回交易基本信息错误,信息为空,\n");
				return;
			}
			
			 // tradeInfo and a non-empty refundInfo are replaced by their JSON text as fastjson
			 // renders it from the raw reply, so checkParam sees them as strings rather than
			 // nested objects.
			 String tradeInfoStr = JSON.parseObject(result).getString("tradeInfo");
			 jRetData.put("tradeInfo", tradeInfoStr);
			 JSONArray jRefundInfos = jRetData.optJSONArray("refundInfo");
			 if( jRefundInfos != null && jRefundInfos.length() > 0 ){
				 String refundInfoStr = JSON.parseObject(result).getString("refundInfo");
				 jRetData.put("refundInfo", refundInfoStr);
			}
			
			
			boolean checkOk = YiJiFuUtil.checkParam(jRetData.getObjectMap(), jParam.optString("key"), jParam.optString("charset"));
			if (!checkOk) {
				bufferLogs.append("【^-^】验证签名不通过\n");
				return;
			}
			
			// Only WAIT_BUYER_PAY is polled again; any status other than TRADE_FINISHED ends the
			// task without touching the order.
			String tradeStatus = jTradeInfo.optString("tradeStatus");
			if (StringUtils.equals("WAIT_BUYER_PAY", tradeStatus)) {
				bufferLogs.append("【^-^】顾客未支付,待支付中\n");
				addTaskQueue(jParam.toString());
				return;
			} else if(!StringUtils.equals("TRADE_FINISHED", tradeStatus)) {
				bufferLogs.append("【^-^】交易未完成，状态为:" + tradeStatus + "\n");
				return;
			}
			String tradeAmountStr = jTradeInfo.optString("tradeAmount");
			long tranAmount = PriceUtil.multiply100(tradeAmountStr);
			
			JSONObject jReturnInfo = new JSONObject();
			jReturnInfo.put("total_fee", tranAmount);
			jReturnInfo.put("tranSerialNo", jTradeInfo.optString("tradeNo"));
			jReturnInfo.put("payRecId", out_trade_no);
			jReturnInfo.put("payInterfaceId", QueryHelper.getPayInterfaceId(getParams()));
			
			// Status "0" from the handler means the record was updated; any other status is logged
			// with its message and the query is rescheduled.
			JSONObject jResult = QueryHelper.updateOrderHandler(jReturnInfo);
			if (StringUtils.equals("0", jResult.optString("status"))) {
				bufferLogs.append("【^-^】查询修改支付记录成功\n");
			} else {
				bufferLogs.append("【^-^】修改支付记录失败,失败原因:" + jResult.optString("msg"));
				addTaskQueue(jParam.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			bufferLogs.append("【^-^】支付查询出现异常：" + e.getMessage() + "\n");
			// Any exception, such as a JSON parse or gateway error, reschedules the task with the
			// field's original parameters.
			addTaskQueue(params);
		} finally {
			// The log is written on every path that entered the try, including early returns, and
			// is keyed by payRecId; a logging failure is only printed, so it cannot mask the
			// outcome.
			try {
				bufferLogs.append("【^-^】系统处理数据结束\n");
				PaymentLogUtil.addLogByRealPayRecId(out_trade_no, "payQuery", bufferLogs.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

}

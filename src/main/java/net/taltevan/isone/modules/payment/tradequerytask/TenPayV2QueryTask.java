/*
 * Polls the Tenpay gateway for the status of one pending payment and, when the gateway reports it
 * paid, marks either a real pay record or an order's pay record as paid. addTaskQueue schedules an
 * instance through the jobs engine, and QueryHelper picks the run time from how many queries were
 * already made for that interface and record. exec runs one query and calls addTaskQueue again on
 * every outcome that is not final, so retries stop only when the record is already paid, the order
 * is cancelled, an update succeeds or QueryHelper returns -1. The params JSON string is the only
 * state: addTaskQueue stores it through init, and both exec and updateOrderHandler read it.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import java.math.BigDecimal;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.TenPayV2;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.RequestHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.client.ClientResponseHandler;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.tenpayv2util.client.TenpayHttpClient;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * init must run before exec or getParams, because params starts as null and exec returns at once
 * when it is blank.
 */
public class TenPayV2QueryTask implements ITask {

	/**
	 * JSON carrying the gateway credentials, out_trade_no, transaction_id, payInterfaceId,
	 * payRecId and realPayRecInnerId; updateOrderHandler reads payInterfaceId from it through
	 * getParams.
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
	 * 添加任务
	 * 
	 * @param params
	 * @throws Exception
	 */
	public static void addTaskQueue(String params) throws Exception {

		// Blank params, or a missing payInterfaceId or payRecId, means nothing can be counted or
		// scheduled, so the call silently does nothing.
		if (StringUtils.isBlank(params)) {
			return;
		}

		JSONObject jParams = new JSONObject(params);
		String payInterfaceId = jParams.optString("payInterfaceId");
		String payRecId = jParams.optString("payRecId"); // 支付记录id
		
		if (StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(payRecId)) {
			return;
		}

		/**
		 * 支付记录的innerId
		 */
		String realPayRecInnerId = jParams.optString("realPayRecInnerId");
		// When the inner id is absent it is looked up from payRecId and written back into params,
		// so every later re-queue from exec already carries it.
		if (StringUtils.isBlank(realPayRecInnerId)) {
			realPayRecInnerId = QueryHelper.getInnerId(payRecId);
			jParams.put("realPayRecInnerId", realPayRecInnerId);
			params = jParams.toString();
		}

		// The attempt count is keyed by interface and inner id, and getExecTime turns it into a
		// run time; -1 ends polling. The counter is raised only after a successful submit, so
		// attempts that are refused do not count.
		int times = QueryHelper.getQueryTimes(payInterfaceId, realPayRecInnerId);
		long when = QueryHelper.getExecTime(times);
		if (when != -1) {
			TenPayV2QueryTask task = new TenPayV2QueryTask();
			task.init(params);
			IsoneJobsEngine.taskRunner.submit(task, when);

			// 更新次数计数器
			QueryHelper.updateQueryTimes(payInterfaceId, realPayRecInnerId, 1);
		}
	}

	@Override
	public void exec() throws Exception {

		// This return comes before the try blocks, so nothing is logged for blank params.
		if (StringUtils.isBlank(params)) {
			return;
		}

		// Collects log lines for this run; the outer finally writes them on every path after this
		// point, including the early returns.
		StringBuffer bufferLogs = new StringBuffer();

		// Declared outside the try so the outer finally can choose where to log; it stays empty if
		// params cannot be parsed, and the text then goes to the general system log.
		String out_trade_no = ""; // 商户系统内部的订单号
		
		try {
			
			try {
				JSONObject jParam = new JSONObject(params);

				out_trade_no = jParam.optString("out_trade_no");
				// 如果是实际支付记录
				if (RealPayRecordUtil.isRealPayRec(out_trade_no)) {
					String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
					RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
					if (rpr != null) {
						if ("paid".equals(rpr.getPayState())) {
							bufferLogs.append(out_trade_no).append(",支付记录已支付成功，不需要再查询\n");
							return;
						}
					}

				} else {
					
					String orderId = IsoneOrderEngine.orderService
							.getOrderIdByOrderPayRecId(out_trade_no);
					JSONObject jOrder = IsoneOrderEngine.orderService
							.getOrder(orderId);

					JSONObject jStates = OrderUtil.getStates(jOrder);

					OrderState processState = OrderUtil.getProcessStateValue(jStates);
					OrderState payState = OrderUtil.getPayStateValue(jStates);

					// A cancelled order returns without a message, so the log holds only the
					// closing line.
					if (StringUtils.equals("p111", processState.name())) { //判断是否已经被取消
						return;
					} else if (StringUtils.equals("p201", payState.name())) { // 已支付
						bufferLogs.append(out_trade_no).append(",支付记录已支付成功，不需要再查询\n");
						return;
					}
				}

				long currTime = System.currentTimeMillis();
				bufferLogs.append("【^-^】" + DateUtil.getLongDate(currTime)).append(
						"财付通支付查询开始\n");
				bufferLogs.append("【^-^】所需参数为:").append(params + "\n");
				// Missing signing fields fall back to key index "1", version "1.0", MD5 and GBK.
				String sign_key_index = jParam.optString("sign_key_index",
						"1");
				String service_version = jParam.optString("service_version",
						"1.0");
				String sign_type = jParam.optString("signType", "MD5");
				String input_charset = jParam.optString("charset", "GBK");
				String key = jParam.optString("key");
				String partner = jParam.optString("partnerId");

				String query_url = jParam.optString("query_url");
				String transaction_id = jParam.optString("transaction_id");
				
				// With no query_url in params, a fixed gateway query address is used.
				if(StringUtils.isBlank(query_url)){
					query_url = "https://gw.tenpay.com/gateway/normalorderquery.xml";
				}

				RequestHandler reqHandler = new RequestHandler(null, null);

				TenpayHttpClient httpClient = new TenpayHttpClient();

				ClientResponseHandler resHandler = new ClientResponseHandler();

				//-----------------------------
				//设置请求参数
				//-----------------------------
				reqHandler.init();
				reqHandler.setKey(key);
				reqHandler.setGateUrl(query_url);

				reqHandler.setParameter("partner", partner);
				reqHandler.setParameter("sign_type", sign_type);
				reqHandler.setParameter("service_version", service_version); 
				reqHandler.setParameter("input_charset", input_charset);
				reqHandler.setParameter("sign_key_index", sign_key_index);
				
				reqHandler.setInput_charset(input_charset);
				
				reqHandler.setParameter("partner", partner); 
				
				// Either identifier is optional; whichever is present is sent, and both are sent
				// when both are present.
				if(StringUtils.isNotBlank(out_trade_no)){
					reqHandler.setParameter("out_trade_no", out_trade_no);//商家订单号
				}
				if(StringUtils.isNotBlank(transaction_id)){
					reqHandler.setParameter("transaction_id", transaction_id);//财付通订单号
				}
				
				//设置连接超时
				httpClient.setTimeOut(5);
				
				//设置请求内容
				httpClient.setCharset(input_charset);
				// The URL built from the handler's parameters becomes the request content for the
				// HTTP call.
				String requestUrl = reqHandler.getRequestURL();
				httpClient.setReqContent(requestUrl);
				
				//后台调用
				if (httpClient.call()) {
					//设置结果参数
					resHandler.setContent(httpClient.getResContent());
					resHandler.setKey(key);
					resHandler.setCharset(input_charset);
					
					//判断签名及结果
					String retcode = resHandler.getParameter("retcode");
					// Success needs both a valid signature and retcode "0". Any other case is
					// logged with retcode and retmsg and re-queued.
					if( resHandler.isTenpaySign() && "0".equals(retcode) ) {
						//取返回参数
						String resTrade_no = resHandler.getParameter("out_trade_no");
						String resTransaction_id = resHandler.getParameter("transaction_id");
						String total_fee = resHandler.getParameter("total_fee");
						String trade_state = resHandler.getParameter("trade_state");

						// Only trade_state "0" leads to an update. Every other state is logged and
						// re-queued, so a payment that is still pending is polled again at the
						// next scheduled time.
						if(StringUtils.equals("0", trade_state)){
							JSONObject jReturnInfo = new JSONObject();
							jReturnInfo.put("total_fee", total_fee);
							jReturnInfo.put("transaction_id", resTransaction_id);
							// The keys match what updateOrderHandler reads. payRecId comes from
							// the out_trade_no in the gateway response, not from params.
							jReturnInfo.put("payRecId", resTrade_no);
							
							JSONObject jResult = updateOrderHandler(jReturnInfo);
							// Status "0" covers both a fresh update and "already paid", and both
							// end polling. The "-1" and "-3" statuses re-queue.
							if(StringUtils.equals("0", jResult.optString("status"))){
								bufferLogs.append("【^-^】查询修改支付记录成功\n");
							}else{
								// 保存任务
								bufferLogs.append("【^-^】修改支付记录失败,失败原因:"+jResult.optString("msg"));
								addTaskQueue(jParam.toString());
							}
						}else {
							bufferLogs.append("【^-^】查询成功,返回支付状态码:"+trade_state);
							addTaskQueue(jParam.toString());
						}
					}else{
						bufferLogs.append("【^-^】验证签名失败或业务错误,"
								+ "错误码:" + resHandler.getParameter("retcode") + ","
								+ "错误信息:" + resHandler.getParameter("retmsg") + "\n");
						addTaskQueue(jParam.toString()); // 保存任务
					}
				} else {
					bufferLogs.append("【^-^】后台调用通信失败\n");
					addTaskQueue(jParam.toString()); // 保存任务
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
				bufferLogs.append("【^-^】支付查询出现异常：" + e.getMessage() + "\n");
				addTaskQueue(params); // 保存任务
			}
			finally {
				bufferLogs.append("【^-^】系统处理数据结束\n");
			}
		}
		finally {
			// Failures while writing the log are printed and swallowed, so they do not replace the
			// result of exec.
			try {
				if (StringUtils.isBlank(out_trade_no)) {
					IsoneModulesEngine.logService.log(null, 
							"u_sys",
							"LogAction_payments_payQueryLog", 
							bufferLogs.toString());
				}
				else {
					PaymentLogUtil.addLogByRealPayRecId(out_trade_no,
							"payQuery",
							bufferLogs.toString());
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Applies a confirmed gateway payment. It returns status "0" on success or when the record is
	 * already paid, "-1" when the real pay record is missing, and "-3" when marking the order paid
	 * fails.
	 */
	public JSONObject updateOrderHandler(JSONObject jReturnInfo) throws Exception{
		
		String payRecId = jReturnInfo.optString("payRecId");
		String transaction_id = jReturnInfo.optString("transaction_id");
		long total_fee = jReturnInfo.optLong("total_fee");
		if (RealPayRecordUtil.isRealPayRec(payRecId)) {
			
			String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(payRecId);
			RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
			if(rpr == null){
				return setResultInfo("-1", "取不到支付记录ID是:"+realPayRecId+"的支付记录 \n");
			}
			if (rpr.getPayState().equals("paid")) {
				return setResultInfo("0", "该支付记录"+realPayRecId+"已支付,不需要再次查询 \n"); 
			}
			
			// The interface id comes from the task's own params, so this depends on init having
			// run.
			RealPayRecordUtil.resetInterface(rpr, QueryHelper
					.getPayInterfaceId(getParams()));
			
			
			// A null paid amount counts as zero and the fee is added to it; for example, 500
			// already paid plus a total_fee of 1000 gives 1500. Because total_fee is read with
			// optLong, a value that cannot be parsed adds 0.
			BigDecimal paidAmount = (rpr.getPaidMoneyAmount() == null ? BigDecimal.ZERO : rpr.getPaidMoneyAmount());
			BigDecimal paidMoneyAmount = paidAmount.add(new BigDecimal(total_fee));
			rpr.setBankSN(transaction_id);
			rpr.setPaidMoneyAmount(paidMoneyAmount);
			rpr.setPayState("paid");
			rpr.setPaidTime(System.currentTimeMillis());

			IsoneModulesEngine.realPayRecordService.updateRealPayRecord(realPayRecId, rpr);
			return setResultInfo("0", "查询修改支付记录成功,支付记录ID是:"+payRecId+"\n");
			
		} else {
			
			String orderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(payRecId);
			JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
			OrderState orderState = OrderUtil.getPayStateValue(OrderUtil.getStates(jOrder));
			
			//==========判断是否已经支付=======
			if(OrderState.p201.equals(orderState)){
				return setResultInfo("0", "该支付记录"+payRecId+"对应的订单"+OrderUtil.getOrderAliasCode(jOrder)+"已支付,不需要再次查询 \n");
			}
			
			JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);
			JSONObject oldPayRec = jPayRecs.optJSONObject(payRecId);
			
			String payState = oldPayRec.optString("state");
			// State "1" is the paid state that this method itself writes below, so finding it
			// means the payment was already applied.
			if ("1".equals(payState)) {
				return setResultInfo("0", "支付记录:"+payRecId+"已支付成功,不需要再查询");
			}

			//==============修改订单 begin===================
			JSONObject jBuyInfo = OrderUtil.getBuyerInfo(jOrder);
			String userId = jBuyInfo.optString("userId"); // 用户id

			String tranSerialNo = transaction_id; // 第三方流水号
			long LAmount = total_fee; // 支付金额

			// 支付记录信息
			JSONObject jPayInfo = OrderUtil.getPayRecsInfo(jOrder);
			// This is the same object held inside jOrder, so the edits below change the order JSON
			// in place, and updateOrder later saves them.
			JSONObject newPayRec = jPayInfo.optJSONObject(payRecId);

			// 支付记录更新
			OrderPriceUtil.setPriceLongValue(newPayRec,
					OrderPayPriceKey.payMoneyAmount,
					LAmount);
			OrderPriceUtil.setPriceLongValue(newPayRec,
					OrderPayPriceKey.needPayMoneyAmount, 
					0L);
			newPayRec.put("tranSerialNo", tranSerialNo);
			newPayRec.put("state", "1");
			newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));

			// 支付记录的详细内容更新
			JSONObject jPayDetails = new JSONObject();
			jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
			jPayDetails.put("paymentName", newPayRec
					.optString("paymentName"));
			OrderPriceUtil.setPriceLongValue(jPayDetails,
					OrderPayPriceKey.payMoneyAmount,
					LAmount);
			jPayDetails.put("tranSerialNo", tranSerialNo);
			jPayDetails.put("state", "1");
			jPayDetails.put("stateName", OrderHelper
					.getPayRecStateName("1"));

			String curTime = String.valueOf(System.currentTimeMillis());
			jPayDetails.put("createTime", curTime);
			jPayDetails.put("payTime", curTime);
			// 支付记录更新，详细信息也更新，因此仍在这里引用了setPayDetails
			OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);

			// -------------------------更新总的
			// needPayTotal,payedTotal-----------------
			JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
			long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,
					OrderPriceKey.totalOrderNeedPayPrice);
			long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,
					OrderPriceKey.totalOrderPayPrice);

			// The amount still owed is reduced and floored at zero, while the paid total grows by
			// the full amount. For example, owed 800, paid 200 and amount 1000 give owed 0 and
			// paid 1200.
			totalOrderNeedPayPrice -= LAmount;
			if (totalOrderNeedPayPrice < 0) {
				totalOrderNeedPayPrice = 0;
			}
			totalOrderPayPrice += LAmount;

			
			OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
			OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
			IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);
			//------------------------------------------------------------------------
			
			if (totalOrderNeedPayPrice == 0 || PaymentUtil.checkCancelPay(orderId)) {
				TenPayV2 tenPay = new TenPayV2();

				Boolean isOk = tenPay.paySuccess(null,orderId, userId);
				if (!isOk) {
					return setResultInfo("-3", "修改订单状态失败，请与管理员联系！");
				}
			}
			//==============修改订单 end===================
			return setResultInfo("0", "修改订单成功");
		}
	}
	
	/**
	 * Builds the status/msg object that exec checks after calling updateOrderHandler.
	 */
	private JSONObject setResultInfo(String status, String msg) throws Exception{
		JSONObject jResult = new JSONObject();
		jResult.put("status", status);
		jResult.put("msg", msg);
		return jResult;
	}
}

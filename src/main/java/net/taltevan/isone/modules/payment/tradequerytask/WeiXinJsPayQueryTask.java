/*
 * Polls a payment gateway's order-query interface for one pay record and, when the trade is
 * reported paid, hands the result to QueryHelper to update the order. addTaskQueue checks the JSON
 * parameters and fills in an inner id. It then asks QueryHelper for a delay based on how many
 * queries have been made, submits a new task and bumps that count. exec skips records already
 * paid, sends a signed XML query and checks the codes and signature. It then branches on
 * trade_state, re-enqueues itself through addTaskQueue for failures and pending states, and writes
 * the collected log in its finally block.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import java.math.BigDecimal;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.weixinpayutil.util.WXUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.wxnativepayutil.WxNativePayHelper;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.wxnativepayutil.WxNativePayHttpClient;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Its only instance state is the JSON parameter string set by init, which carries everything from
 * scheduling into exec.
 */
public class WeiXinJsPayQueryTask implements ITask {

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
	 * Returns without scheduling when params is blank or lacks payInterfaceId or payRecId.
	 */
	public static void addTaskQueue(String params) throws Exception {
		if (StringUtils.isBlank(params)) {
			return;
		}
		JSONObject jParams = new JSONObject(params);
		String payInterfaceId = jParams.optString("payInterfaceId");
		String payRecId = jParams.optString("payRecId");

		if (StringUtils.isBlank(payInterfaceId) || StringUtils.isBlank(payRecId)) {
			// 必要参数没有退出
			return;
		}

		String realPayRecInnerId = jParams.optString("realPayRecInnerId");

		if (StringUtils.isBlank(realPayRecInnerId)) {
			// 生成realPayRecInnerId
			realPayRecInnerId = QueryHelper.getInnerId(payRecId);
			jParams.put("realPayRecInnerId", realPayRecInnerId);
			// Rewriting params means the task and every later re-enqueue carry the same
			// realPayRecInnerId, so the query count keeps accumulating under one key.
			params = jParams.toString();
		}

		int times = QueryHelper.getQueryTimes(payInterfaceId, realPayRecInnerId);

		long when = QueryHelper.getExecTime(times);

		// QueryHelper.getExecTime returns -1 to stop polling; any other value is passed to the
		// runner as the execution time.
		if (when != -1) {
			// 为-1时停止查询，否则按执行时间加入任务队列
			WeiXinJsPayQueryTask task = new WeiXinJsPayQueryTask();
			task.init(params);
			IsoneJobsEngine.taskRunner.submit(task, when);
			// The counter is raised by 1 only after a task was actually submitted.
			QueryHelper.updateQueryTimes(payInterfaceId, realPayRecInnerId, 1);
		}

	}

	@Override
	public void exec() throws Exception {
		// This return comes before the try, so nothing is logged for blank params.
		if (StringUtils.isBlank(params)) {
			return;
		}
		StringBuffer bufferLogs = new StringBuffer();
		// Declared outside the try so the finally block can choose where to log.
		String out_trade_no = "";
		try {
			JSONObject jParam = new JSONObject(params);
			out_trade_no = jParam.optString("out_trade_no");
			// A real pay record is considered done when its payState is "paid"; otherwise the
			// linked order's states decide.
			if (RealPayRecordUtil.isRealPayRec(out_trade_no)) {
				String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
				RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);

				if (rpr != null && "paid".equals(rpr.getPayState())) {
					bufferLogs.append(out_trade_no).append(",支付记录已支付成功，不需要再查询\n");
					// Returning inside the try still runs the finally block, so this message is
					// logged.
					return;
				}
			} else {
				String orderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
				JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);

				JSONObject jStates = OrderUtil.getStates(jOrder);

				OrderState processState = OrderUtil.getProcessStateValue(jStates);

				OrderState payState = OrderUtil.getPayStateValue(jStates);

				if (StringUtils.equals("p111", processState.name())) {
					// 处理状态为p111，返回，不需要检查支付记录表了。
					return;
				}
				if (StringUtils.equals("p201", payState.name())) {
					// 支付状态为p201，已支付，不需要再查询。
					bufferLogs.append(out_trade_no).append(",支付记录已支付成功，不需要再查询\n");
					return;
				}
			}
			long currTime = System.currentTimeMillis();
			bufferLogs.append("【^-^】" + DateUtil.getLongDate(currTime)).append("微信支付查询开始\n");
			// 日志中不记录密钥
			JSONObject jLogParam = new JSONObject(params);
			if (jLogParam.has("key")) {
				jLogParam.put("key", "******");
			}
			bufferLogs.append("【^-^】所需参数为:").append(jLogParam.toString() + "\n");
			String nonce_str = WXUtil.getNonceStr();
			String appId = jParam.optString("appId");
			String partnerId = jParam.optString("partnerId");
			String key = jParam.optString("key");
			String queryGateWay = jParam.optString("queryGateWay");
			String character = jParam.optString("character");
			WxNativePayHelper nativePayHelper = new WxNativePayHelper();
			nativePayHelper.setAppKey(key);
			nativePayHelper.setCharacter(character);
			nativePayHelper.setParameter("appid", appId);
			nativePayHelper.setParameter("mch_id", partnerId);
			nativePayHelper.setParameter("nonce_str", nonce_str);
			nativePayHelper.setParameter("out_trade_no", out_trade_no);
			// Signing comes after all parameters are set and before conversion to XML, so any new
			// parameter must be set above this call.
			nativePayHelper.createSign();
			String paramXml = nativePayHelper.parametersToXml();
			Map resultMap = WxNativePayHttpClient.callHttpPost(queryGateWay, paramXml);
			// A null map is treated as a communication failure and the query is scheduled again.
			if (resultMap == null) {
				bufferLogs.append("【^-^】查询调用通信失败\n");
				addTaskQueue(jParam.toString());
				return;
			}
			// A blank return_code or result_code passes the FAIL checks but then fails the double
			// SUCCESS test and reaches the final else branch.
			String return_code = (String) resultMap.get("return_code");
			if (StringUtils.isNotBlank(return_code) && StringUtils.equals(return_code, "FAIL")) {
				String return_msg = (String) resultMap.get("return_msg");
				bufferLogs.append("【^-^】查询失败,原因为:" + return_msg + "\n");
				addTaskQueue(jParam.toString());
				return;
			}
			String result_code = (String) resultMap.get("result_code");
			if (StringUtils.isNotBlank(result_code) && StringUtils.equals(result_code, "FAIL")) {
				String err_code = (String) resultMap.get("err_code");
				String err_code_des = (String) resultMap.get("err_code_des");
				bufferLogs.append("【^-^】查询业务出错,错误代码为:" + err_code + "，原因为:" + err_code_des + "\n");
				addTaskQueue(jParam.toString());
				return;
			}

			if (StringUtils.equals("SUCCESS", return_code) && StringUtils.equals("SUCCESS", result_code)) {
				// The response is checked with the same key and character set used for the
				// request.
				boolean isCheck = WXUtil.validate(resultMap, key, character);
				if (!isCheck) {
					bufferLogs.append("【^-^】返回数据校验不通过\n");
					addTaskQueue(jParam.toString());
					return;
				}
				// SUCCESS, NOTPAY and USERPAYING are the only states that re-enqueue. REFUND,
				// CLOSED, REVOKED, PAYERROR and any unlisted value end polling.
				String trade_state = (String) resultMap.get("trade_state");
				if (StringUtils.equals("SUCCESS", trade_state)) {
					// total_fee is parsed as a decimal string, so "100" becomes 100. A missing
					// value throws, and the catch block re-enqueues.
					BigDecimal txnAmtBig = new BigDecimal((String) resultMap.get("total_fee"));

					JSONObject jReturnInfo = new JSONObject();
					jReturnInfo.put("total_fee", txnAmtBig.longValue());
					jReturnInfo.put("tranSerialNo", resultMap.get("transaction_id"));
					jReturnInfo.put("payRecId", resultMap.get("out_trade_no"));
					// The interface id comes from the original params, not from the gateway
					// response.
					jReturnInfo.put("payInterfaceId", QueryHelper.getPayInterfaceId(getParams()));

					JSONObject jResult = QueryHelper.updateOrderHandler(jReturnInfo);

					// A status of "0" means the order update succeeded; any other status
					// re-enqueues the query.
					if (StringUtils.equals("0", jResult.optString("status"))) {
						bufferLogs.append("【^-^】查询修改支付记录成功\n");
					} else {
						bufferLogs.append("【^-^】修改支付记录失败,失败原因:" + jResult.optString("msg"));
						addTaskQueue(jParam.toString());
					}

				} else if (StringUtils.equals("REFUND", trade_state)) {
					bufferLogs.append("【^-^】支付状态为转入退款\n");
				} else if (StringUtils.equals("NOTPAY", trade_state)) {
					bufferLogs.append("【^-^】支付状态为未支付\n");
					addTaskQueue(jParam.toString());
				} else if (StringUtils.equals("CLOSED", trade_state)) {
					bufferLogs.append("【^-^】支付状态为已关闭\n");
				} else if (StringUtils.equals("REVOKED", trade_state)) {
					bufferLogs.append("【^-^】支付状态为已撤销\n");
				} else if (StringUtils.equals("USERPAYING", trade_state)) {
					bufferLogs.append("【^-^】支付状态为用户支付中\n");
					addTaskQueue(jParam.toString());
				} else if (StringUtils.equals("PAYERROR", trade_state)) {
					bufferLogs.append("【^-^】支付状态为支付失败\n");
				}
			} else {
				bufferLogs.append("【^-^】接口返回数据有误\n");
				addTaskQueue(jParam.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			bufferLogs.append("【^-^】支付查询出现异常：" + e.getMessage() + "\n");
			// Uses the raw params because jParam may not exist if parsing failed.
			addTaskQueue(params);
		} finally {
			try {
				bufferLogs.append("【^-^】系统处理数据结束\n");
				// A blank out_trade_no goes to the general system log; otherwise the log is
				// attached to that pay record.
				if (StringUtils.isBlank(out_trade_no)) {
					IsoneModulesEngine.logService.log(null, "u_sys",
							"LogAction_payments_payQueryLog", bufferLogs.toString());
				} else {
					PaymentLogUtil.addLogByRealPayRecId(out_trade_no, "payQuery", bufferLogs.toString());
				}
			} catch (Exception e) {
				// Logging errors are swallowed so they never escape exec.
				e.printStackTrace();
			}
		}
	}
}

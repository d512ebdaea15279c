/*
 * Polls a bank's payment query service for one payment record and settles the order once the bank
 * reports it paid. addTaskQueue makes sure the JSON params carry the inner record id, asks
 * QueryHelper how many queries were made and when the next may run, and submits a new task to the
 * job runner. exec skips records already paid or orders in process state p111 or pay state p201.
 * Otherwise it builds a GBK XML request, signs it with the certificate, key and password read from
 * files named in params, posts it, and on success hands the result to
 * QueryHelper.updateOrderHandler. Every failure path calls addTaskQueue for another attempt, and
 * the accumulated log is written in finally.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import java.util.HashMap;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.commons.HttpUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.eciticutil.ECCryptoLocalProcessor;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.eciticutil.EciticPayUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class EciticPayQueryTask implements ITask {

	/**
	 * JSON text set by init; exec reads its fields and passes it back into addTaskQueue on retry.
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
	 * Blank params or a missing payInterfaceId or payRecId end here without scheduling anything.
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
		// 未保存realPayRecInnerId时
		if (StringUtils.isBlank(realPayRecInnerId)) {
			// The looked-up id is written back into params, so every retry built from these params
			// skips this lookup.
			realPayRecInnerId = QueryHelper.getInnerId(payRecId);
			jParams.put("realPayRecInnerId", realPayRecInnerId);
			params = jParams.toString();
		}

		int times = QueryHelper.getQueryTimes(payInterfaceId, realPayRecInnerId);
		long when = QueryHelper.getExecTime(times);
		// A value of -1 from getExecTime means no further attempt: nothing is submitted and the
		// query count stays unchanged, which ends the retry chain.
		if (when != -1) {
			EciticPayQueryTask task = new EciticPayQueryTask();
			task.init(params);
			IsoneJobsEngine.taskRunner.submit(task, when);
			// The count rises by one only after a successful submit, so it tracks scheduled
			// queries rather than calls to this method.
			QueryHelper.updateQueryTimes(payInterfaceId, realPayRecInnerId, 1);
		}
	}

	@Override
	public void exec() throws Exception {
		if (StringUtils.isBlank(params)) {
			return;
		}
		StringBuffer bufferLogs = new StringBuffer();
		String out_trade_no = "";
		try {
			JSONObject jParam = new JSONObject(params);
			out_trade_no = jParam.optString("payRecId");

			// 检查payRecId是否已经支付成功，已支付成功不需要再处理
			if (RealPayRecordUtil.isRealPayRec(out_trade_no)) {
				// The payRecId is mapped through the order service to the real pay record id. A
				// returned record in state "paid" stops here without retrying, though finally
				// still writes the log.
				String realPayRecId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
				RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);
				if (rpr != null && "paid".equals(rpr.getPayState())) {
					bufferLogs.append(out_trade_no).append(",支付记录已支付成功，不需要再查询\n");
					return;
				}
			} else {
				String orderId = IsoneOrderEngine.orderService.getOrderIdByOrderPayRecId(out_trade_no);
				JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
				JSONObject jStates = OrderUtil.getStates(jOrder);
				OrderState processState = OrderUtil.getProcessStateValue(jStates);
				OrderState payState = OrderUtil.getPayStateValue(jStates);
				// 处理状态为p111时不需要查询
				if (StringUtils.equals("p111", processState.name())) {
					// Returns before anything is appended, so the log written in finally holds
					// only its closing line.
					return;
				}
				// 订单已支付
				if (StringUtils.equals("p201", payState.name())) {
					bufferLogs.append(out_trade_no).append(",支付记录已支付成功，不需要再查询\n");
					return;
				}
			}

			long currTime = System.currentTimeMillis();
			bufferLogs.append("【^-^】" + DateUtil.getLongDate(currTime)).append(" 中信银行支付查询开始\n");
			bufferLogs.append("【^-^】所需参数为:").append(params + "\n");

			// Timestamp in yyyyMMddHHmmss form, taken from the same instant as the start-of-query
			// log line.
			String localtime = DateUtil.getStringDate(currTime, "yyyyMMddHHmmss");
			StringBuffer queryMessage = new StringBuffer();
			queryMessage.append("<?xml version=\"1.0\" encoding=\"GBK\"?>");
			queryMessage.append("<stream>");
			queryMessage.append("<B2CCERTNO>" + jParam.optString("B2CCERTNO") + "</B2CCERTNO>");
			queryMessage.append("<ORDERNO>" + out_trade_no + "</ORDERNO>");
			queryMessage.append("<LOCALTIME>" + localtime + "</LOCALTIME>");
			queryMessage.append("</stream>");
			bufferLogs.append("【^-^】提交的报文为:" + queryMessage.toString() + "\n");

			// 加载证书
			String signerCrt = EciticPayUtil.getFileContent(jParam.optString("signerCrtPath")).trim();
			// trim drops surrounding whitespace, such as a trailing newline in the key and
			// password files, before they reach the processor.
			String signerKey = EciticPayUtil.getFileContent(jParam.optString("signerKeyPath")).trim();
			String keyPassword = EciticPayUtil.getFileContent(jParam.optString("keyPasswordPath")).trim();

			ECCryptoLocalProcessor processor = new ECCryptoLocalProcessor();
			processor.setSignerCertificate(signerCrt);
			processor.setSignerPrivateKey(signerKey);
			processor.setSignerPwd(keyPassword);

			byte[] signedMessage = processor.sign(queryMessage.toString());
			String signMsg = new String(signedMessage);
			Map<String, String> paras = new HashMap<String, String>();
			paras.put("SIGNREQMSG", signMsg);
			String result = HttpUtil.post(jParam.optString("queryUrl"), paras);
			bufferLogs.append("【^-^】返回报文为" + result + "\n");

			// An outer status of "AAAAAAA" only means the query was accepted. The inner data
			// payload must also carry msgCode "AAAAAAA" before the order is treated as paid.
			Map<String, String> resultMap = EciticPayUtil.parseDataResult(result, "//stream/*");
			String status = resultMap.get("status");
			if (StringUtils.equals("AAAAAAA", status)) {// 成功
				String data = resultMap.get("data");
				Map<String, String> dataSrcMap = EciticPayUtil.parseReturnDataResult(data);
				String msgCode = dataSrcMap.get("msgCode");
				// 查询成功，则修改订单和支付记录
				if (StringUtils.equals("AAAAAAA", msgCode)) {
					JSONObject jReturnInfo = new JSONObject();
					jReturnInfo.put("total_fee", PriceUtil.multiply100(dataSrcMap.get("orderAmt")));
					jReturnInfo.put("tranSerialNo", dataSrcMap.get("payNo"));
					jReturnInfo.put("payRecId", dataSrcMap.get("orderNo"));
					jReturnInfo.put("accNo", dataSrcMap.get("accNo"));
					// The interface id comes from this task's params, not from the bank's reply.
					jReturnInfo.put("payInterfaceId", QueryHelper.getPayInterfaceId(getParams()));
					JSONObject jResult = QueryHelper.updateOrderHandler(jReturnInfo);
					// Only status "0" from updateOrderHandler counts as settled. Any other value
					// schedules another query, subject to the limit in addTaskQueue.
					if (StringUtils.equals("0", jResult.optString("status"))) {
						bufferLogs.append("【^-^】查询修改支付记录成功\n");
					} else {
						bufferLogs.append("【^-^】修改支付记录失败,失败原因:" + jResult.optString("msg"));
						addTaskQueue(jParam.toString());
					}
				} else {
					bufferLogs.append("【^-^】支付交易失败,状态信息为" + dataSrcMap.get("statusText") + "\n");
					addTaskQueue(jParam.toString());
				}
			} else {
				bufferLogs.append("【^-^】查询交易失败,状态码为" + status + "\n");
				addTaskQueue(jParam.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			bufferLogs.append("【^-^】支付查询出现异常：" + ExceptionUtil.getStackMsg(e) + "\n");
			// Retries with the original params field, because jParam may not exist if parsing
			// itself threw.
			addTaskQueue(params);
		} finally {
			try {
				bufferLogs.append("【^-^】系统处理数据结束\n");
				// out_trade_no is still blank when parsing failed or payRecId was missing, so the
				// log goes to the general system log instead of the payment record.
				if (StringUtils.isBlank(out_trade_no)) {
					IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_payQueryLog", bufferLogs.toString());
				} else {
					// 记录日志
					PaymentLogUtil.addLogByRealPayRecId(out_trade_no, "payQuery", bufferLogs.toString());
				}
			} catch (Exception e) {
				// Logging errors are swallowed so the finally block cannot replace the outcome of
				// exec with an exception.
				e.printStackTrace();
			}
		}
	}
}

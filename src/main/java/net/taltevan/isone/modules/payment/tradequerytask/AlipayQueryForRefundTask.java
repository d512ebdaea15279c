/*
 * Schedules and runs repeated Alipay single_trade_query calls that confirm a refund and write the
 * result into the stored refund order. addTaskQueue asks QueryHelper for the delay that matches
 * the number of queries already made, submits a fresh task to the job runner, and raises that
 * count. exec sends the query, checks the response signature, and on REFUND_SUCCESS hands the
 * trade fields to updateRefundState. Every outcome that is not final, including exceptions, calls
 * addTaskQueue again, so polling ends only on a final status or when QueryHelper returns -1. Each
 * run ends by writing its log to the refund record.
 */
package net.taltevan.isone.modules.payment.tradequerytask;

import java.util.HashMap;
import java.util.Map;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.RefundUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.alipayutil.Alipay_fuction;
import net.taltevan.isone.modules.payment.tradequerytask.utils.QueryHelper;
import net.taltevan.isone.modules.payment.tradequerytask.utils.RefundQueryHelper;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.thirdinterface.alipay.config.AlipayConfig;
import net.taltevan.thirdinterface.alipay.util.AlipaySubmit;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 支付宝退款单查询任务
 */
public class AlipayQueryForRefundTask implements ITask {

	/**
	 * Raw JSON parameter string; init must set it before exec runs, and it is passed on unchanged
	 * or enriched when the task requeues.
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
	 * 添加任务进入队列
	 * 
	 * @param params
	 *            初始相关参数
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
		// The resolved inner id is written back into params, so the submitted task and every later
		// requeue carry it and skip the lookup.
		String realPayRecInnerId = jParams.optString("realPayRecInnerId");
		if (StringUtils.isBlank(realPayRecInnerId)) {
			realPayRecInnerId = QueryHelper.getInnerId(payRecId);
			jParams.put("realPayRecInnerId", realPayRecInnerId);
			params = jParams.toString();
		}
		// The query count is keyed by interface and inner id, so successive requeues of the same
		// payment share one counter that sets the next delay.
		int times = QueryHelper.getQueryTimes(payInterfaceId, realPayRecInnerId);
		long when = QueryHelper.getExecTime(times);
		// -1 from getExecTime means no further query is scheduled, and the counter is left
		// unchanged.
		if (when != -1) {
			AlipayQueryForRefundTask task = new AlipayQueryForRefundTask();
			task.init(params);
			IsoneJobsEngine.taskRunner.submit(task, when);
			QueryHelper.updateQueryTimes(payInterfaceId, realPayRecInnerId, 1);
		}
	}

	@Override
	public void exec() throws Exception {
		if (StringUtils.isBlank(params)) {
			return;
		}
		JSONObject jParam = new JSONObject(params);
		StringBuffer bufferLogs = new StringBuffer();
		String refundRecId = "";
		try {
			long currTime = System.currentTimeMillis();
			bufferLogs.append(DateUtil.getLongDate(currTime)).append("【^_^】支付宝退款查询开始\n");
			// 日志中不记录密钥
			JSONObject jLogParam = new JSONObject(params);
			if (jLogParam.has("key")) {
				jLogParam.put("key", "******");
			}
			// The log copy has key masked, while jParam keeps the real key for signing.
			bufferLogs.append("【^_^】所需参数为:").append(jLogParam.toString() + "\n");
			String partnerId = jParam.optString("partnerId");
			String charset = jParam.optString("charset");
			String key = jParam.optString("key");
			String signType = jParam.optString("signType");
			refundRecId = jParam.optString("refundRecId");

			// AlipayConfig is configured through static setters, and partner and input_charset are
			// read back from it for the request map, so these calls must come first.
			AlipayConfig.setInput_charset(charset);
			AlipayConfig.setPartner(partnerId);
			AlipayConfig.setKey(key);
			AlipayConfig.setSign_type(signType);

			Map<String, String> sParaTemp = new HashMap<String, String>();
			sParaTemp.put("service", "single_trade_query");
			sParaTemp.put("partner", AlipayConfig.partner);
			sParaTemp.put("_input_charset", AlipayConfig.input_charset);
			sParaTemp.put("trade_no", jParam.optString("trade_no"));
			sParaTemp.put("out_trade_no", jParam.optString("realPayRecId"));
			// 建立请求
			String sHtmlText = AlipaySubmit.buildRequest("", "", sParaTemp);
			bufferLogs.append("【^_^】请求返回数据为:").append(sHtmlText + "\n");
			// Top-level alipay elements hold is_success and sign; the trade fields are parsed
			// separately below from the same text.
			Map<String, String> resultMap = QueryHelper.parseReturnDataResult(sHtmlText, "//alipay/*");
			String isSuccess = resultMap.get("is_success");
			// An explicit "F" requeues the query, while any other value, including a missing one,
			// goes on to the signature check.
			if (StringUtils.equals("F", isSuccess)) {
				addTaskQueue(jParam.toString());
				return;
			}
			String sign = resultMap.get("sign");
			Map<String, String> responseMap = QueryHelper.parseReturnDataResult(sHtmlText, "//alipay/response/trade/*");
			// The local signature is computed over the trade fields only, with the merchant key,
			// and must equal the returned sign.
			String mySign = Alipay_fuction.sign(responseMap, key, charset);
			if (StringUtils.equals(sign, mySign)) {// 验证通过
				String refund_status = responseMap.get("refund_status");

				if (StringUtils.equals(refund_status, "REFUND_SUCCESS")) {// 更新退款成功状态
					JSONObject jStatus = updateRefundState(responseMap, refundRecId);
					bufferLogs.append("处理结果为:").append(jStatus.toString() + "\n");
					String status = jStatus.optString("status");
					// Statuses 0 and -3 end polling; any other status, such as -2 or -4, falls
					// through to the requeue below.
					if (StringUtils.equals("0", status)) {// 不需要再次调用执行
						return;
					}
					if (StringUtils.equals("-3", status)) {
						return;
					}
				}
			} else {// 验证不通过
				addTaskQueue(jParam.toString());
				bufferLogs.append("【^_^】返回数据验证不通过\n");
				return;
			}
			// Reached when the refund status is not REFUND_SUCCESS or the update did not return a
			// final status, so polling goes on.
			addTaskQueue(jParam.toString());
		} catch (Exception e) {
			e.printStackTrace();
			bufferLogs.append("【^_^】支付查询出现异常：" + e.getMessage() + "\n");
			// Requeues with the original params, which still work if parsing failed midway.
			addTaskQueue(params);
		} finally {
			try {
				bufferLogs.append("【^_^】系统处理数据结束\n");
				// refundRecId is still empty if the failure came before it was read from the
				// params.
				PaymentLogUtil.addLogByRefundRecId(refundRecId, "refundQuery", bufferLogs.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 更新退款单状态
	 * 
	 * @param responseMap
	 *            支付宝返回的结果参数
	 * @param refundRecId
	 *            退款记录 id
	 */
	private JSONObject updateRefundState(Map<String, String> responseMap, String refundRecId) throws Exception {
		try {
			// Any exception in this block is turned into status -4, so exec sees a status and
			// never a thrown error.
			String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(refundRecId);
			JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
			if (jRefundDoc == null) {
				return RefundQueryHelper.getResultInfo("-1", "退款失败,找不到退款单ID是:" + refundDocId + "的退款单");
			}
			JSONArray jRefundInfo = RefundUtil.getRefundInfo(jRefundDoc);
			JSONObject jRefundRec = RefundUtil.getRefundRecById(jRefundInfo, refundRecId);

			if (jRefundRec != null) {
				String state = jRefundRec.optString("state");
				// State "1" marks a record already confirmed, and it returns 0 so exec stops
				// polling.
				if (StringUtils.equals("1", state)) {
					return RefundQueryHelper.getResultInfo("0", "已退款成功，不需要再次发起退款查询请求");
				}
			} else {
				// A missing record is built from refund-document fields; it has no realPayRecId,
				// so the trade-number check below is skipped for it.
				jRefundRec = new JSONObject();
				jRefundRec.put("refundInterfaceId", jRefundDoc.optString("refundInterfaceId"));
				jRefundRec.put("refundWayId", jRefundDoc.optString("refundWayId"));
				jRefundRec.put("id", refundRecId);
				jRefundRec.put("refundRecId", refundRecId);
				jRefundRec.put("operatorName", jRefundDoc.optString("operatorName"));
				jRefundRec.put("refundWay", jRefundDoc.optString("refundWay"));
				jRefundRec.put("openBank", jRefundDoc.optString("openBank"));
				jRefundRec.put("operatorId", jRefundDoc.optString("operatorId"));
				jRefundRec.put("paymentId", jRefundDoc.optString("paymentId"));
				jRefundRec.put("remarks", jRefundDoc.optString("remarks"));
				jRefundRec.put("operator", jRefundDoc.optString("operator"));
				jRefundRec.put("accountName", jRefundDoc.optString("accountName"));
				jRefundRec.put("operatorName", jRefundDoc.optString("operatorName"));
				jRefundRec.put("money", jRefundDoc.optString("money"));

			}
			String realPayRecId = jRefundRec.optString("realPayRecId");
			String return_out_trade_no = responseMap.get("out_trade_no");
			// The mismatch check runs only when the stored record has a payment number.
			if (StringUtils.isNotBlank(realPayRecId) && !StringUtils.equals(return_out_trade_no, realPayRecId)) {
				return RefundQueryHelper.getResultInfo("-2", "返回支付单号" + return_out_trade_no + "与查询支付单号" + realPayRecId + "不匹配不通过\n");
			}

			String gmt_refund = responseMap.get("gmt_refund");
			long refundTime = DateUtil.getLongTime(gmt_refund);
			// A result of 0 means the first parse failed, so the text after the last "." is
			// dropped and parsing is retried.
			if (refundTime == 0) {
				gmt_refund = StringUtils.substring(gmt_refund, 0, gmt_refund.lastIndexOf("."));
				refundTime = DateUtil.getLongTime(gmt_refund);
			}
			jRefundRec.put("serialNo", responseMap.get("refund_id"));
			jRefundRec.put("trade_no", responseMap.get("trade_no"));
			// Setting state "1" means a later run returns 0 early for this record.
			jRefundRec.put("state", "1");

			jRefundRec.put("refundOrderTime", refundTime);
			// money and factRefundPrice both come from the refund_fee that Alipay returned, not
			// from the refund document.
			jRefundRec.put("money", PriceUtil.multiply100(responseMap.get("refund_fee")));
			jRefundRec.put("factRefundPrice", PriceUtil.multiply100(responseMap.get("refund_fee")));
			// A new record is appended only when the refund info list does not already hold it.
			if (RefundUtil.getRefundRecById(jRefundInfo, refundRecId) == null) {
				jRefundInfo.put(jRefundRec);
			}
			jRefundDoc.put("refundInfo", jRefundInfo);

			// The document's overall state is recomputed from its refund records before the
			// document is saved as system user u_sys.
			RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
			IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");
			return RefundQueryHelper.getResultInfo("0", "修改退款单状态成功！");
		} catch (Exception e) {
			e.printStackTrace();
			return RefundQueryHelper.getResultInfo("-4", "修改退款单状态异常，请与管理员联系！" + e.getMessage());
		}
	}

	/**
	 * Builds the same status and msg shape that RefundQueryHelper.getResultInfo returns.
	 */
	private JSONObject getResultInfo(String status, String msg) throws Exception {
		JSONObject jResult = new JSONObject();
		jResult.put("status", status);
		jResult.put("msg", msg);
		return jResult;
	}

}

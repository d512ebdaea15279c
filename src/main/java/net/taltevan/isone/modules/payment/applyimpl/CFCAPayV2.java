/*
 * Turns an order's pay record into a signed payment form for an external gateway, and applies that
 * gateway's payment notices back to the stored order. getPayHTML loads the merchant settings into
 * instance fields through getPaymentParam, may move the record to a fresh id through
 * resetPayRecId, and then signs a Tx1112Request. getFromBank reads a Notice1118Request placed on
 * the servlet request, credits the pay record and the order totals, and then calls paySuccess once
 * the order is settled. Both public methods return a message string instead of throwing.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPayRecUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.PayRecKeyGeneratorUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.RealPayRecordUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.cfcapayutil.CFCAPayUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

import payment.api.notice.Notice1118Request;
import payment.api.system.PaymentEnvironment;
import payment.api.tx.merchantorder.Tx1112Request;

public class CFCAPayV2 extends AbstractPayInterface {

	private String txCode = "1112";

	/**
	 * The merchant fields below are overwritten by each getPaymentParam call and read later in the
	 * same getPayHTML call. Optional keys that are absent keep whatever an earlier call on this
	 * instance stored.
	 */
	private String institutionID = "";

	private String paymentNo = "";

	private long amount = 0;

	private String payerID = "";

	private String payerName = "";

	private String settlementFlag;

	private String usage = "网上订单支付";

	private String remark = "";

	private String notificationURL;

	private String paymentConfigPath = "";

	private String systemConfigPath = "";

	public String getPayHTML(JSONObject payRec) throws Exception {
		// Pay records that RealPayRecordUtil classifies as real are handled entirely by
		// CFCAPayV2RealPay.
		if (RealPayRecordUtil.isRealPayRec(payRec)) {
			CFCAPayV2RealPay p = new CFCAPayV2RealPay();
			return p.getPayHTML(payRec);
		}
		String msg = "";
		StringBuffer html = new StringBuffer();

		// Every return path adds to this buffer, and the finally block writes it once, including
		// on early error returns.
		StringBuffer bufferLogs = new StringBuffer("【^-^】金中支付提交表单开始:\n");
		try {

			String paymentId = payRec.optString("paymentId");
			//获得参数
			msg = getPaymentParam(paymentId);
			// A non-blank result is an error text, and it is returned to the caller in place of
			// the HTML.
			if (StringUtils.isNotBlank(msg)) {
				bufferLogs.append("【^-^】" + msg + "\n");
				return msg;
			}
			// This must follow getPaymentParam, because the two config paths are only filled
			// there.
			CFCAPayUtil.initConfig(systemConfigPath, paymentConfigPath);
			//走重新生成支付记录流程
			if (CFCAPayUtil.getIsInitialize() == 1) {
				String oldPayRecId = payRec.optString("payRecId");
				JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(payRec.optString("orderId"));
				payRec = resetPayRecId(jOrder, oldPayRecId);
			}

			// The pay record id is sent as the payment number, so a later notice's getPaymentNo()
			// points back to this record.
			paymentNo = payRec.optString("payRecId");
			//给商品的账单总额
			amount = payRec.optLong("needPayMoneyAmount");

			//创建支付请求
			Tx1112Request tx1112Request = new Tx1112Request();
			tx1112Request.setInstitutionID(institutionID);
			tx1112Request.setPaymentNo(paymentNo);
			tx1112Request.setAmount(amount);
			tx1112Request.setPayerID(payerID);
			tx1112Request.setPayerName(payerName);
			tx1112Request.setSettlementFlag(settlementFlag);
			tx1112Request.setUsage(usage);
			tx1112Request.setRemark(remark);
			tx1112Request.setNote(null);
			tx1112Request.setNotificationURL(notificationURL);

			//生成报文及签名
			tx1112Request.process();

			bufferLogs.append("【^-^】签名的报文为:" + tx1112Request.getRequestPlainText() + "\n");
			html.append("<form name = \"payOrderForm\" id=\"payOrderForm\" method = \"post\" action = \"" + PaymentEnvironment.paymentURL + "\">");

			html.append("<input type = \"hidden\" name = \"message\" value = \"" + tx1112Request.getRequestMessage() + "\">");
			html.append("<input type = \"hidden\" name = \"signature\" value = \"" + tx1112Request.getRequestSignature() + "\">");
			html.append("<input type=\"submit\" name=\"submitForm\" value=\"提交付款\">");
			html.append("</form>");

			bufferLogs.append("【^-^】提交的表单为:" + html.toString());
		}
		catch (Exception e) {
			e.printStackTrace();
			msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
			bufferLogs.append("【^-^】" + msg + "\n");
			return msg;

		}
		finally {
			IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_requestLog", bufferLogs.toString());
		}
		return html.toString();
	}

	/**
	 * 获得商户的相关参数信息
	 */
	private String getPaymentParam(String paymentId) throws Exception {
		ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
		// Checks run in a fixed order, and the first missing required key returns its message.
		// saveConfig is only reached when every check passes.
		if (hm.size() <= 0) {
			return "支付接口参数没有配置，请与管理员联系";
		}
		if (hm.containsKey("institutionID")) {
			institutionID = (String)hm.get("institutionID");
		} else {
			return "参数institutionID没有配置，请与管理员联系！";
		}
		if (hm.containsKey("settlementFlag")) {
			settlementFlag = (String)hm.get("settlementFlag");
		} else {
			return "参数settlementFlag没有配置，请与管理员联系！";
		}

		if (hm.containsKey("notificationURL")) {
			notificationURL = (String)hm.get("notificationURL");
		}
		// getHttpUrl receives the configured value, or the previous field value if the key is
		// absent, together with "/payment". Only a blank result is rejected.
		notificationURL = PaymentUtil.getHttpUrl(notificationURL, "/payment");
		if (StringUtils.isBlank(notificationURL)) {
			return "参数notificationURL没有配置，请与管理员联系！";
		}
		if (hm.containsKey("paymentConfigPath")) {
			paymentConfigPath = (String)hm.get("paymentConfigPath");
		} else {
			return "参数paymentConfigPath没有配置，请与管理员联系！";
		}

		if (hm.containsKey("systemConfigPath")) {
			systemConfigPath = (String)hm.get("systemConfigPath");
		} else {
			return "参数systemConfigPath没有配置，请与管理员联系！";
		}

		if (hm.containsKey("usage")) {
			usage = (String)hm.get("usage");
		}

		if (hm.containsKey("remark")) {
			remark = (String)hm.get("remark");
		}
		// An empty string signals success to getPayHTML.
		CFCAPayUtil.saveConfig(systemConfigPath, paymentConfigPath);
		return "";
	}

	/**
	 * 接收从金中支付的通知
	 */
	public String getFromBank(HttpServletRequest request, JSONObject payRec, String strMs, String signMs) throws Exception {

		String errorMsg = "";
		try {
			// The notice is expected to be parsed earlier and stored under this attribute. If it
			// is absent, an error message is returned without touching the order.
			Notice1118Request noticeReq = (Notice1118Request)request.getAttribute("notice1118Request");
			if (noticeReq != null) {
				//订单id
				String orderId = payRec.getString("orderId");
				JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
				JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);

				String userId = jBuyInfo.optString("userId");

				String tranSerialNo = noticeReq.getPaymentNo();
				//金额
				long LAmount = noticeReq.getAmount();

				//修改支付记录
				JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);

				// The record is taken from the freshly loaded order, not from the payRec argument,
				// so the update below acts on the stored data. A missing id yields null, and the
				// exception that follows is caught as a generic failure.
				JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));

				// The notice amount counts as fully paying this record, so its outstanding amount
				// is reset to zero.
				OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, LAmount);
				OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0);
				newPayRec.put("tranSerialNo", tranSerialNo);
				newPayRec.put("state", "1");
				newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
				//写入成功支付的流水
				JSONObject jPayDetails = new JSONObject();
				jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
				jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
				jPayDetails.put("payInterfaceId",newPayRec.optString("payInterfaceId"));
				OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, LAmount);
				jPayDetails.put("tranSerialNo", tranSerialNo);
				jPayDetails.put("state", "1");
				jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
				String curTime = String.valueOf(System.currentTimeMillis());
				jPayDetails.put("createTime", curTime);
				jPayDetails.put("payTime", curTime);
				OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);

				//处理订单总额信息
				JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
				long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
				long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);

				// For example, with 5000 outstanding and 0 paid, a notice of 3000 gives 2000 and
				// 3000, and a notice of 6000 gives 0 (clamped) and 6000.
				totalOrderNeedPayPrice = totalOrderNeedPayPrice - LAmount;
				if (totalOrderNeedPayPrice < 0) {
					totalOrderNeedPayPrice = 0;
				}
				totalOrderPayPrice = totalOrderPayPrice + LAmount;
				OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
				OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
				//更新数据库中订单价格信息
				IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);

				// Order completion is triggered when nothing is outstanding, or when
				// checkCancelPay reports true for the order.
				if (totalOrderNeedPayPrice == 0 || PaymentUtil.checkCancelPay(orderId)) {
					Boolean isOk = paySuccess(request, orderId, userId);
					if (!isOk) {
						errorMsg = "修改订单状态失败，请与管理员联系！";
					}
				}
			} else {
				errorMsg = "获取参数错误（notice1118Request），请与管理员联系！";
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			errorMsg = "数据通知处理失败，请与管理员联系";
		}
		return errorMsg;

	}

	/**
	 * 用新生成的支付记录号替换订单中原有的支付记录号
	 */
	private JSONObject resetPayRecId(JSONObject jOrder, String oldPayRecId) throws Exception {
		//生成新的支付记录号
		List<String> newPayRecIdList = PayRecKeyGeneratorUtil.getPayRecKeyListForUpdateOrder(jOrder, 1);
		//获取老的支付记录信息
		JSONObject jPayRecs = OrderUtil.getPayRecsInfo(jOrder);
		// Building a new JSONObject from the string form gives a detached copy. An unknown old id
		// gives an empty string, the parse throws, and getPayHTML turns that into an error
		// message.
		JSONObject jOnePayRec = new JSONObject(jPayRecs.optString(oldPayRecId));
		jPayRecs.remove(oldPayRecId);

		String userId = OrderUtil.getBuyerId(jOrder);
		//设置新的支付记录号及修改信息
		String newPayRecId = newPayRecIdList.get(0);
		OrderUtil.setOrderPayRecId(jOnePayRec, newPayRecId);
		jOnePayRec.put("lastModifyUserId", userId);
		jOnePayRec.put("lastModifyTime", String.valueOf(System.currentTimeMillis()));

		// The record is reinserted under the new key after the old key was removed, so the order
		// keeps one entry for this payment.
		jPayRecs.put(newPayRecId, jOnePayRec);

		OrderUtil.setPayRecsInfo(jOrder, jPayRecs);

		IsoneOrderEngine.orderService.updateOrder(jOrder.optString("id"), jOrder, userId);

		// Links the new pay record id to its order id so that lookups by the new id work.
		OrderPayRecUtil.addOrderPayRecId2OrderId(newPayRecId, OrderUtil.getOrderId(jOrder));

		return jOnePayRec;
	}

}

/*
 * Builds the bank payment form for a real-pay record and, on the bank's return notification,
 * verifies it and marks that record paid. getPayHTML calls getPaymentParam to load the gateway
 * settings into the instance fields, links a fresh bill number to the record's outerId, signs with
 * MerchantCode, and returns a hidden-field HTML form or an error message. getFromBank loads the
 * RealPayRecord by id and accepts only Succeed "Y". It verifies the GB2312-encoded query string
 * with the configured public key, then stores the bank serial, paid amount, state and time on the
 * record. Both methods return an empty string or the form on success, and a message otherwise.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import cmb.MerchantCode;
import cmb.netpayment.Security;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.payment.PaymentLogUtil;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.cmbchinapay.CmbChinaPayUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CmbChinaPayRealPay extends AbstractPayInterface {
	/**
	 * Gateway settings written by getPaymentParam and kept on the instance between calls.
	 */
	private String payGateway = "";
	private String branchId = "";
	private String coNo = "";
	private String merchantUrl = "";
	private String publicKeyFilePath = "";
	private String key = "";
	/**
	 * Default goods type, replaced only when the configuration provides strGoodsType.
	 */
	private String strGoodsType = "54011600";

	@Override
	public String getPayHTML(JSONObject jRealPayRec) throws Exception {
		StringBuffer bufferLogs = new StringBuffer("【^-^】招商银行支付接口开始:\n");

		String msg = "";
		StringBuffer html = new StringBuffer();
		try {
			String paymentId = jRealPayRec.optString("paymentId");
			// A non-blank result is the message for the first missing setting, and the form is not
			// built.
			msg = getPaymentParam(paymentId);
			if (StringUtils.isNotBlank(msg)) {
				bufferLogs.append("【^-^】" + msg + "\n");
				return msg;// 失败
			}
			long currTime = System.currentTimeMillis();
			String strDate = DateUtil.getStringDate(currTime, "yyyyMMdd");
			String amount = PriceUtil.getMoneyValue(jRealPayRec.optLong("needPayMoneyAmount"));
			String outerId = jRealPayRec.optString("outerId");
			String billNo = CmbChinaPayUtil.getBillNo(); // 必须保证每次送给招行的账单号不重复；
			// The bill number is linked to outerId before the form is built, so the link already
			// exists when the bank first sees the number.
			CmbChinaPayUtil.saveBillNoRelation(billNo, outerId);
			// Uses orderAliasCodes, the plural key, because a real-pay record may cover several
			// orders.
			String merchantPara = jRealPayRec.optString("orderAliasCodes"); // 域 merchantPara 填写 sn sn 表示：商户订单号
			String customIp = jRealPayRec.optString("ip");
			String user1 = "";
			String user2 = "";
			new MerchantCode();
			// The signed strDate, billNo, amount, merchantPara and merchantUrl values are the same
			// ones posted in the form fields below.
			String merchantCode = MerchantCode.genMerchantCode(key, strDate, branchId, coNo, billNo, amount,
					merchantPara, merchantUrl, user1, user2, customIp, strGoodsType, "");

			html.append("<form name = \"payOrderForm\" id=\"payOrderForm\" method = \"post\" action = \"" + payGateway
					+ "\"/>");
			html.append("<input type = \"hidden\" name = \"branchid\" value = \"" + branchId + "\"/>");
			html.append("<input type = \"hidden\" name = \"cono\" value = \"" + coNo + "\"/>");
			html.append("<input type = \"hidden\" name = \"date\" value = \"" + strDate + "\"/>");
			html.append("<input type = \"hidden\" name = \"billno\" value = \"" + billNo + "\"/>");
			html.append("<input type = \"hidden\" name = \"amount\" value = \"" + amount + "\"/>");
			html.append("<input type = \"hidden\" name = \"merchantPara\" value = \"" + merchantPara + "\"/>");
			html.append("<input type = \"hidden\" name = \"merchantUrl\" value = \"" + merchantUrl + "\"/>");
			html.append("<input type = \"hidden\" name = \"merchantCode\" value = \"" + merchantCode + "\"/>");
			html.append("<input type=\"submit\" value=\"提交付款\"/>");
			html.append("</form>");
			bufferLogs.append("【^-^】" + html.toString() + "\n");
		} catch (Exception e) {
			e.printStackTrace();
			msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
			bufferLogs.append("【^-^】" + msg + "\n");
			return msg;// 失败
		} finally {
			// Runs on every exit, so each attempt is logged against the real-pay record under
			// "pay".
			PaymentLogUtil.addLogByRealPayRec(jRealPayRec, "pay", bufferLogs.toString());
		}
		return html.toString();
	}
	/**
	 * Checks payGateway, branchId, coNo, merchantUrl, publicKeyFilePath and key in that order and
	 * returns the message for the first one absent. Fields before that point have already been
	 * overwritten. It returns an empty string when all are present.
	 */
	private String getPaymentParam(String paymentId) throws Exception{
		ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
		if (hm.size() <= 0) {
			return "支付接口参数没有配置，请与管理员联系";// 失败
		}
		if (!hm.containsKey("payGateway")) {
			return "参数payGateway没有配置，请与管理员联系！";
		}
		payGateway = (String) hm.get("payGateway");
		if (!hm.containsKey("branchId")) {
			return "参数branchId没有配置，请与管理员联系！";
		}
		branchId = (String) hm.get("branchId");

		if (!hm.containsKey("coNo")) {
			return("参数coNo没有配置，请与管理员联系！");
		}
		coNo = (String) hm.get("coNo");

		if (!hm.containsKey("merchantUrl")) {
			return("参数merchantUrl没有配置，请与管理员联系！");
		}
		merchantUrl = (String) hm.get("merchantUrl");
		merchantUrl = PaymentUtil.getHttpUrl(merchantUrl, "/payment");

		if (!hm.containsKey("publicKeyFilePath")) {
			return("参数publicKeyFilePath没有配置，请与管理员联系！");
		}
		publicKeyFilePath = (String) hm.get("publicKeyFilePath");

		if (!hm.containsKey("key")) {
			return("参数key没有配置，请与管理员联系！");
		}
		key = (String) hm.get("key");
		if (hm.containsKey("strGoodsType")) {
			strGoodsType = (String) hm.get("strGoodsType");
		}
		return "";
	}
	@Override
	public String getFromBank(HttpServletRequest request, JSONObject jRealPayRec, String strMs, String signMs)
			throws Exception {
		String errorMsg = "";
		try {
			// getString throws when "id" is absent, and that ends in the catch block with the
			// processing-failed message.
			String realPayRecId = jRealPayRec.getString("id");
			RealPayRecord rpr = IsoneModulesEngine.realPayRecordService.get(realPayRecId);

			if (rpr != null) {
				String paymentId = jRealPayRec.optString("paymentId");

				ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
				// Only the public key path is taken from the configuration; the other fields keep
				// whatever an earlier call set.
				publicKeyFilePath = (String) hm.get("publicKeyFilePath");
				// Succeed=X&CoNo=X&BillNo=X&Amount=X&Date=X&MerchantPara=X&Msg=X&Signature=X
				String succeed = request.getParameter("Succeed");
				String amount = request.getParameter("Amount");
				String msg = request.getParameter("Msg");
				// Succeed is checked before the signature here, so a non-"Y" notice returns the
				// failure message without verification.
				if (StringUtils.equals("Y", succeed)) {
					StringBuffer queryString = new StringBuffer();
					// Field order and separators must match the bank's signed string exactly; an
					// absent parameter is appended as "null".
					queryString.append("Succeed=").append(succeed).append("&");
					queryString.append("CoNo=").append(request.getParameter("CoNo")).append("&");
					queryString.append("BillNo=").append(request.getParameter("BillNo")).append("&");
					queryString.append("Amount=").append(amount).append("&");
					queryString.append("Date=").append(request.getParameter("Date")).append("&");
					queryString.append("MerchantPara=").append(request.getParameter("MerchantPara")).append("&");
					queryString.append("Msg=").append(msg).append("&");
					queryString.append("Signature=").append(request.getParameter("Signature"));
					Security pay = new Security(publicKeyFilePath);// publicKeyFilePath公钥所在文件路径
					// GB2312 fixes the byte encoding used for the signature check regardless of
					// the host default.
					byte[] baMessage = queryString.toString().getBytes("GB2312");
					boolean bRet = pay.checkInfoFromBank(baMessage);
					if (bRet) {
						long LAmount = PriceUtil.multiply100(amount);
						// Keeps the last 20 characters of Msg. A shorter Msg yields its tail by
						// commons-lang's negative-start rule, and a null Msg throws into the catch
						// block.
						String tranSerialNo = StringUtils.substring(msg, msg.length() - 20);
						rpr.setBankSN(tranSerialNo);
						// Stores the long produced by multiply100, not the decimal Amount text, as
						// the paid amount.
						rpr.setPaidMoneyAmount(new BigDecimal(LAmount));
						rpr.setPayState("paid");
						rpr.setPaidTime(System.currentTimeMillis());
						// The record is saved only after a verified success; failure paths return
						// a message and leave it unchanged.
						IsoneModulesEngine.realPayRecordService.updateRealPayRecord(rpr.getId(), rpr);

					} else {
						errorMsg = "检验数字签名不通过!";
					}
				} else {
					errorMsg = "支付失败,请重试!";
				}
			} else {
				errorMsg = "支付记录不存在，请与管理员联系！";
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = "数据通知处理失败:" + e.getMessage();
			System.out.println("#######" + ExceptionUtil.getStackMsg(e));
		}

		return errorMsg;
	}
}

/*
 * Builds the bank payment form for one order payment record and, on the bank's return
 * notification, verifies the signature and books the payment onto the order. getPayHTML loads the
 * payment's gateway settings into the instance fields, creates and stores a fresh bill number,
 * signs the values with MerchantCode, and returns a hidden-field HTML form. If any required
 * setting is missing, it returns an error message in place of the form. getFromBank rebuilds the
 * signed query string, checks it with the configured public key, then updates the pay record and
 * the order price totals and saves the order. It calls paySuccess once nothing remains due, and
 * returns an empty string on success or an error message otherwise.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import cmb.MerchantCode;
import cmb.netpayment.Security;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.cmbchinapay.CmbChinaPayUtil;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CmbChinaPay extends AbstractPayInterface {

	/**
	 * Gateway settings are filled from the payment's configuration on each call and stay on the
	 * instance between calls.
	 */
	private String payGateway = "";
	private String branchId = "";
	private String coNo = "";
	private String merchantUrl = "";
	private String publicKeyFilePath = "";
	private String key = "";
	/**
	 * Default goods type, replaced only when the configuration has strGoodsType, so a value set by
	 * an earlier call on the same instance stays in place.
	 */
	private String strGoodsType = "54011600";

	@Override
	public String getPayHTML(JSONObject jPayRec) throws Exception {
		// Collects the trace of this call; the finally block writes it to the request log on every
		// exit, including the early returns for missing settings.
		StringBuffer bufferLogs = new StringBuffer("【^-^】招商银行支付接口开始:\n");

		String msg = "";
		StringBuffer html = new StringBuffer();
		try {
			String paymentId = jPayRec.optString("paymentId");

			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			// Required keys are checked in a fixed order and the first missing one ends the call
			// with its message, returned in place of the form HTML.
			if (hm.size() <= 0) {
				msg = "支付接口参数没有配置，请与管理员联系";
				bufferLogs.append(msg + "\n");
				return msg;
			}
			if (!hm.containsKey("payGateway")) {
				msg = "参数payGateway没有配置，请与管理员联系！";
				bufferLogs.append(msg + "\n");
				return msg;
			}
			payGateway = (String)hm.get("payGateway");
			if (!hm.containsKey("branchId")) {
				msg = "参数branchId没有配置，请与管理员联系！";
				bufferLogs.append(msg + "\n");
				return msg;
			}
			branchId = (String)hm.get("branchId");

			if (!hm.containsKey("coNo")) {
				msg = "参数coNo没有配置，请与管理员联系！";
				bufferLogs.append(msg + "\n");
				return msg;
			}
			coNo = (String)hm.get("coNo");

			if (!hm.containsKey("merchantUrl")) {
				msg = "参数merchantUrl没有配置，请与管理员联系！";
				bufferLogs.append(msg + "\n");
				return msg;
			}
			merchantUrl = (String)hm.get("merchantUrl");
			// The configured URL is passed through PaymentUtil.getHttpUrl with "/payment"; the
			// result is both signed and posted, so the two must stay identical.
			merchantUrl = PaymentUtil.getHttpUrl(merchantUrl, "/payment");

			if (!hm.containsKey("publicKeyFilePath")) {
				msg = "参数publicKeyFilePath没有配置，请与管理员联系！";
				bufferLogs.append(msg + "\n");
				return msg;
			}
			publicKeyFilePath = (String)hm.get("publicKeyFilePath");

			if (!hm.containsKey("key")) {
				msg = "参数key没有配置，请与管理员联系！";
				bufferLogs.append(msg + "\n");
				return msg;
			}
			key = (String)hm.get("key");
			if (hm.containsKey("strGoodsType")){
				strGoodsType = (String)hm.get("strGoodsType");
			}

			long currTime = System.currentTimeMillis();
			String strDate = DateUtil.getStringDate(currTime, "yyyyMMdd");
			// needPayMoneyAmount is a long; the callback turns the bank's Amount back into a long
			// with PriceUtil.multiply100 before adding it to the order totals.
			String amount = PriceUtil.getMoneyValue(jPayRec.optLong("needPayMoneyAmount"));
			String payRecId = jPayRec.optString("payRecId");
			String billNo = CmbChinaPayUtil.getBillNo(); //必须保证每次送给招行的账单号不重复；
			// The bill number is stored against payRecId before the form is built, so the link
			// already exists when the bank first sees the number.
			CmbChinaPayUtil.saveBillNoRelation(billNo,payRecId);
			String merchantPara = jPayRec.optString("orderAliasCode"); //域 merchantPara 填写 sn  sn 表示：商户订单号
			String customIp = jPayRec.optString("ip");
			String user1 = "";
			String user2 = "";
			new MerchantCode();
			// The same strDate, billNo, amount, merchantPara and merchantUrl values go into both
			// the signature and the form fields below, so none may be recomputed between the two
			// steps.
			String merchantCode = MerchantCode.genMerchantCode(key,strDate,branchId,coNo,billNo,amount,merchantPara,merchantUrl,user1,user2,customIp,strGoodsType,"");

			html.append("<form name = \"payOrderForm\" id=\"payOrderForm\" method = \"post\" action = \"" + payGateway + "\"/>");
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
			 bufferLogs.append(html.toString() + "\n");

		} catch (Exception e) {
			e.printStackTrace();
			msg = "支付接口参数有误:" + e.getMessage() + "请与管理员联系";
			bufferLogs.append(msg + "\n");
			return msg;
		}
		finally{
			// Runs after every return and every caught exception, so each attempt leaves one log
			// entry.
			IsoneModulesEngine.logService.log(null, "u_sys", "LogAction_payments_requestLog", bufferLogs.toString());
		}
		return html.toString();
	}

	@Override
	public String getFromBank(HttpServletRequest request, JSONObject jPayRec,String strMs,String signMs) throws Exception {

		String errorMsg = "";
		try {
			String paymentId = jPayRec.optString("paymentId");

			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(paymentId);
			// Only publicKeyFilePath is read here; this configuration map is not checked for
			// emptiness the way it is in getPayHTML.
			publicKeyFilePath = (String)hm.get("publicKeyFilePath");
			//Succeed=X&CoNo=X&BillNo=X&Amount=X&Date=X&MerchantPara=X&Msg=X&Signature=X
			String succeed = request.getParameter("Succeed");
			String amount = request.getParameter("Amount");
			String msg = request.getParameter("Msg");
			// The fields are rebuilt in the fixed order Succeed, CoNo, BillNo, Amount, Date,
			// MerchantPara, Msg, Signature. Changing the order or the separators changes the bytes
			// that are verified. An absent parameter is appended as the text "null".
			StringBuffer queryString = new StringBuffer();
			queryString.append("Succeed=").append(succeed).append("&");
			queryString.append("CoNo=").append(request.getParameter("CoNo")).append("&");
			queryString.append("BillNo=").append(request.getParameter("BillNo")).append("&");
			queryString.append("Amount=").append(amount).append("&");
			queryString.append("Date=").append(request.getParameter("Date")).append("&");
			queryString.append("MerchantPara=").append(request.getParameter("MerchantPara")).append("&");
			queryString.append("Msg=").append(msg).append("&");
			queryString.append("Signature=").append(request.getParameter("Signature"));
			Security pay = new Security(publicKeyFilePath);//publicKeyFilePath公钥所在文件路径
			// getBytes() uses the platform default charset, so non-ASCII values such as Msg are
			// encoded differently on hosts with different defaults.
			byte[] baMessage = queryString.toString().getBytes();
			boolean bRet = pay.checkInfoFromBank(baMessage);
			if (bRet) {
				// Only the exact value "Y" counts as success; any other value, including a missing
				// parameter, gives the retry message after the signature has passed.
				if (StringUtils.equals("Y", succeed)) {

					long LAmount = PriceUtil.multiply100(amount);
					// start update order pay info
					String tranSerialNo = StringUtils.substring(msg, msg.length() - 20);

					String orderId = jPayRec.getString("orderId");
					JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
					JSONObject jBuyInfo = OrderUtil.getBuyerInfo(jOrder);
					String userId = jBuyInfo.optString("userId");

					JSONObject jPayInfo = OrderUtil.getPayRecsInfo(jOrder);
					// The pay record is looked up by payRecId inside the order's pay-record info;
					// the edits below are followed by updateOrder on jOrder.
					JSONObject newPayRec = jPayInfo.optJSONObject(jPayRec.optString("payRecId"));
					OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, LAmount);
					// This record's outstanding amount is set to 0 whatever amount the bank
					// reported.
					OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0);
					newPayRec.put("tranSerialNo", tranSerialNo);
					newPayRec.put("state", "1");
					newPayRec.put("stateName",OrderHelper.getPayRecStateName("1"));

					JSONObject jPayDetails = new JSONObject();
					jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
					jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
					jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
					OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, LAmount);
					jPayDetails.put("tranSerialNo", tranSerialNo);
					jPayDetails.put("state", "1");
					jPayDetails.put("stateName",OrderHelper.getPayRecStateName("1"));
					String curTime = String.valueOf(System.currentTimeMillis());
					jPayDetails.put("createTime", curTime);
					jPayDetails.put("payTime", curTime);

					OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);

					JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
					long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
					long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);

					// If 10000 is due and 12000 is paid, the result is -2000, which is clamped to
					// 0, while totalOrderPayPrice still grows by the full 12000.
					totalOrderNeedPayPrice = totalOrderNeedPayPrice - LAmount;
					if (totalOrderNeedPayPrice < 0) {
						totalOrderNeedPayPrice = 0;
					}

					totalOrderPayPrice = totalOrderPayPrice + LAmount;

					OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
					OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);

					// totalOrderNeedPayPrice小于等于0即为付款完成
					IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, userId);

					// paySuccess runs when nothing remains due or when PaymentUtil.checkCancelPay
					// reports true for the order. The order has already been saved at this point,
					// so a false result only changes the returned message.
					if (totalOrderNeedPayPrice == 0 || PaymentUtil.checkCancelPay(orderId)) {
						Boolean isOk =  paySuccess(request,orderId,userId);
						if(!isOk){
							errorMsg = "修改订单状态失败，请与管理员联系！";
						}
					}
				} else {
					errorMsg = "支付失败,请重试!";
				}
			} else {
				errorMsg = "检验数字签名不通过!";
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = "数据通知处理失败:" + e.getMessage();
			System.out.println("#######" + ExceptionUtil.getStackMsg(e));
		}

		// An empty string means the notification was fully handled; any other value is the message
		// for the failed step.
		return errorMsg;
	}
}

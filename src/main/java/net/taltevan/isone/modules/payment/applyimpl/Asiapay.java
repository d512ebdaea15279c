/*
 * Builds the payment form for a hosted card-payment gateway and processes the gateway's return
 * call for an order's pay record. getPayHTML reads per-payment settings from
 * merchantPaymentService, signs merchantId, orderRef, currCode, amount and payType with the key,
 * and emits a self-posting hidden-field form. getFromBank reloads the key, checks the returned
 * secureHash values, confirms success and amount, then marks the pay record paid, moves the
 * order's need-to-pay and paid totals, saves the order and calls paySuccess. Settings live in
 * instance fields that each call overwrites, so a shared instance keeps the last call's values.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.Util;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.payment.applyimpl.encrypt.asiapayutil.AsiapaySecureUtil;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class Asiapay extends AbstractPayInterface {
	/**
	 * Defaults below are used only when the matching optional setting is absent; required settings
	 * replace them or cause an early error message.
	 */
	String formAction = "https://www.paydollar.com/b2c2/eng/payment/payForm.jsp";

	String icon = "images/btn_pay.gif";

	/**
	 * Set from the pay record's payRecId, so the gateway's returned Ref identifies the pay record
	 * rather than the order.
	 */
	String orderRef = "";

	String amount = "";

	String currCode = "344";

	String lang = "E";

	String merchantId = "";

	String payType = "N";

	String payMethod = "ALL";

	String mpsMode = "NIL";

	String cancelUrl = "";

	String failUrl = "";

	String successUrl = "";

	String remark = "";

	String redirect = "";

	String oriCountry = "";

	String destCountry = "";

	/**
	 * Recomputed on every getPayHTML call from the current field values and key.
	 */
	String secureHash = "";

	int icon_width = 162;

	int icon_height = 36;

	/**
	 * Signing key, loaded both when building the form and when verifying the return call.
	 */
	String key = "";

	/**
	 * Returns either the form markup or a plain message string; callers cannot tell them apart by
	 * type. Any missing required setting returns at its first failed check, so settings are
	 * validated in this fixed order: formAction, merchantId, currCode, lang, payType, payMethod,
	 * mpsMode, the three URLs, key, icon.
	 */
	@Override
	public String getPayHTML(JSONObject payRec) throws Exception {
		String html = "";
		String ms = "";

		try {
			ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.optString("paymentId"));
			// An empty parameter map skips all checks and falls through to the generic
			// not-configured message at the end.
			if (hm.size() > 0) {
				if (hm.containsKey("formAction")) {
					formAction = (String) hm.get("formAction");
				} else {
					ms = "支付网关参数没有配置，请与管理员联系";
					return ms;
				}
				if (hm.containsKey("merchantId")) {
					merchantId = (String) hm.get("merchantId");
				} else {
					ms = "商家Id参数没有配置，请与管理员联系";
					return ms;
				}
				if (hm.containsKey("currCode")) {
					currCode = (String) hm.get("currCode");
				} else {
					ms = "支付货币种类参数没有配置，请与管理员联系";
					return ms;
				}
				if (hm.containsKey("lang")) {
					lang = (String) hm.get("lang");
				} else {
					ms = "支付页面语言参数没有配置，请与管理员联系";
					return ms;
				}
				if (hm.containsKey("payType")) {
					payType = (String) hm.get("payType");
				} else {
					ms = "支付类型参数没有配置，请与管理联系";
					return ms;
				}
				if (hm.containsKey("payMethod")) {
					payMethod = (String) hm.get("payMethod");
				} else {
					ms = "支付方式参数没有配置，请与管理员联系";
					return ms;
				}
				if (hm.containsKey("mpsMode")) {
					mpsMode = (String) hm.get("mpsMode");
				} else {
					ms = "支付接口MPS参数没有配置，请与管理员联系";
					return ms;
				}
				if (hm.containsKey("cancelUrl")) {
					cancelUrl = (String) hm.get("cancelUrl");
					// getHttpUrl turns the stored value into a full URL using the given fallback
					// path; a blank result is treated as misconfiguration.
					cancelUrl = PaymentUtil.getHttpUrl(cancelUrl, "/member");
					if (StringUtils.isBlank(cancelUrl)) {
						ms = "参数cancelUrl配置不正确，请与管理员联系！";
						return ms;
					}
				} else {
					ms = "支付接口cancelUrl参数没有配置，请与管理员联系";
					return ms;
				}
				if (hm.containsKey("failUrl")) {
					failUrl = (String) hm.get("failUrl");
					failUrl = PaymentUtil.getHttpUrl(failUrl, "/");
					if (StringUtils.isBlank(failUrl)) {
						ms = "参数successUrl配置不正确，请与管理员联系！";
						return ms;
					}
				} else {
					ms = "支付接口failUrl参数没有配置，请与管理员联系";
					return ms;
				}
				if (hm.containsKey("successUrl")) {
					successUrl = (String) hm.get("successUrl");
					successUrl = PaymentUtil.getHttpUrl(successUrl, "/member");
					if (StringUtils.isBlank(successUrl)) {
						ms = "参数successUrl配置不正确，请与管理员联系！";
						return ms;
					}
				} else {
					ms = "支付接口successUrl参数没有配置，请与管理员联系";
					return ms;
				}
				if (hm.containsKey("key")) {
					key = (String) hm.get("key");
				} else {
					ms = "支付接口key参数没有配置，请与管理员联系";
					return ms;
				}
				if (hm.containsKey("icon")) {
					icon = (String) hm.get("icon");
				} else {
					ms = "支付按钮图标没有配置，请与管理联系";
					return ms;
				}
				// Optional settings: when absent, the field keeps its earlier value rather than
				// failing.
				if (hm.containsKey("oriCountry")) {
					oriCountry = (String) hm.get("oriCountry");
				}
				if (hm.containsKey("destCountry")) {
					destCountry = (String) hm.get("destCountry");
				}

				// A width that does not parse to a positive number is ignored, leaving 162 or
				// whatever an earlier call stored.
				if (hm.containsKey("icon_width")) {
					String strIcon_width = (String) hm.get("icon_width");
					int icon_widthTmp = Util.parseInt(strIcon_width);
					if (icon_widthTmp > 0) {
						icon_width = icon_widthTmp;
					}
				}
				if (hm.containsKey("icon_height")) {
					String strIcon_height = (String) hm.get("icon_height");
					int icon_heightTmp = Util.parseInt(strIcon_height);
					if (icon_heightTmp > 0) {
						icon_height = icon_heightTmp;
					}
				}

				orderRef = payRec.optString("payRecId");
				// needPayMoneyAmount, not the full money amount, is what the customer is asked to
				// pay here.
				amount = PriceUtil.getMoneyValue(payRec.optLong("needPayMoneyAmount"));

				// A non-blank icon on the pay record overrides the configured icon.
				String iconPath = payRec.optString("icon");
				if (StringUtils.isNotBlank(iconPath)) {
					icon = iconPath;
				}
				
				// Must run after orderRef and amount are set, and must use exactly the values
				// written into the form, or the gateway's hash check fails.
				secureHash = AsiapaySecureUtil.generatePaymentSecureHash(merchantId, orderRef, currCode, amount, payType, key);

				html += "<form name='payOrderForm' id='payOrderForm' method='post' action='" + formAction + "'>";
				html += "<input name='merchantId' type='hidden' value='" + merchantId + "'>";
				html += "<input name='amount' type='hidden' value='" + amount + "'>";
				html += "<input name='orderRef' type='hidden' value='" + orderRef + "'>";
				html += "<input name='currCode' type='hidden' value='" + currCode + "'>";
				html += "<input name='successUrl' type='hidden' value='" + successUrl + "'>";
				html += "<input name='failUrl' type='hidden' value='" + failUrl + "'>";
				html += "<input name='cancelUrl' type='hidden' value='" + cancelUrl + "'>";
				html += "<input name='payType' type='hidden' value='" + payType + "'>";
				html += "<input name='lang' type='hidden' value='" + lang + "'>";
				html += "<input name='mpsMode' type='hidden' value='" + mpsMode + "'>";
				html += "<input name='payMethod' type='hidden' value='" + payMethod + "'>";
				html += "<input name='remark' type='hidden' value='" + remark + "'>";
				html += "<input name='oriCountry' type='hidden' value='" + oriCountry + "'>";
				html += "<input name='destCountry' type='hidden' value='" + destCountry + "'>";
				html += "<input name='secureHash' type='hidden' value='" + secureHash + "'>";
				// The icon path is prefixed with ../, so it is resolved relative to the parent of
				// the page URL.
				html += "<input type='submit' value='' style='border:0px;background:url(../" + icon
						+ ");width:" + icon_width + "px;height:" + icon_height
						+ "px;cursor:hand;'>";
				html += "</form>";
				return html;
			} else
				ms = "支付接口参数没有配置，请与管理员联系";

		} catch (Exception e) {
			// Any exception, including a non-string setting failing its cast, becomes a generic
			// message after the stack trace is printed.
			ms = "支付接口参数有误，请与管理员联系";
			e.printStackTrace();
		}
		return ms;
	}

	/**
	 * Returns an empty string on success and a message otherwise. The checks run in order: order
	 * exists, key configured, hash verified, successcode is 0, amount matches, and only then is
	 * the order changed.
	 */
	@Override
	public String getFromBank(HttpServletRequest request, JSONObject payRec,
			String strMs, String signMs) throws Exception {
		String errorMsg = "";

		try {
			String orderId = payRec.optString("orderId");
			JSONObject order = IsoneOrderEngine.orderService.getOrder(orderId);
			if (order != null) {
				ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService.getParameterByPaymentId(payRec.optString("paymentId"));
				// Only the key is read from the settings here; the other form fields come back in
				// the request.
				if (hm.size() > 0) {
					if (hm.containsKey("key")) {
						key = (String) hm.get("key");
					
						String src = request.getParameter("src");
						String prc = request.getParameter("prc");
						String successcode =request.getParameter("successcode");
						String ref =request.getParameter("Ref");
						String payRef =request.getParameter("PayRef");
						String amt = request.getParameter("Amt");
						String cur =request.getParameter("Cur");
						String payerAuth =request.getParameter("payerAuth");
						// This flag is fixed to true, so the early return below never runs.
						boolean isSecureHashSetting = true;
						if(!isSecureHashSetting){
							return errorMsg;
						}
						// The gateway may send several secureHash values, either as repeated
						// parameters or joined by commas; both forms are flattened into one list.
						String[] secureHash = request.getParameterValues("secureHash");
						List tempList = new ArrayList();
						if (secureHash != null) {
							for (int i = 0; i < secureHash.length; i++) {
								// Splits only when a comma appears after the first character; a
								// value starting with a comma is kept whole.
								if (secureHash[i].indexOf(",") > 0) {
									String[] data = secureHash[i].split(",");
	
									for (int j = 0; (data != null & j < data.length); j++) {
										tempList.add(data[j]);
									}
								} else {
									tempList.add(secureHash[i]);
								}
							}
						}
						int size = tempList.size();
						// With no values at all, secureHash stays null or empty and is passed to
						// the verifier unchanged.
						if (size > 0) {
							secureHash = new String[size];
							for (int i = 0; i < size; i++) {
								secureHash[i] = (String) tempList.get(i);
							}
						}
						boolean verifyResult = AsiapaySecureUtil.verifyPaymentDatafeed(src, prc, successcode, ref, payRef, cur, amt, payerAuth,  secureHash, key);
	
						if (verifyResult) {
							// successcode is dereferenced here, so a request without it throws and
							// is reported through the catch block.
							if (successcode.equals("0")) {
								// Compares the returned Amt with the pay record's moneyAmount in
								// hundredths, not with needPayMoneyAmount.
								boolean isAmountEqual = checkAmountEqual(payRec, amt);
	
								if (isAmountEqual) {
									JSONObject jBuyInfo = OrderUtil.getBuyerInfo(order);
									String userId = jBuyInfo.optString("userId");
	
									String tranSerialNo = payRef;
									// The gateway's PayRef becomes the transaction serial number,
									// and Amt is converted by multiply100 for storage.
									long payMoneyAmount = PriceUtil.multiply100(amt);
									JSONObject jPayInfo = OrderUtil.getPayRecsInfo(order);
						
									// The pay record is looked up again inside the freshly loaded
									// order by payRecId, so the edits target the order's own
									// entry.
									JSONObject newPayRec = jPayInfo.optJSONObject(payRec.optString("payRecId"));
									OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
									OrderPriceUtil.setPriceLongValue(newPayRec, OrderPayPriceKey.needPayMoneyAmount, 0);
									newPayRec.put("tranSerialNo", tranSerialNo);
									newPayRec.put("state", "1");
									newPayRec.put("stateName", OrderHelper.getPayRecStateName("1"));
	
									JSONObject jPayDetails = new JSONObject();
									jPayDetails.put("paymentId", newPayRec.optString("paymentId"));
									jPayDetails.put("paymentName", newPayRec.optString("paymentName"));
									jPayDetails.put("payInterfaceId", newPayRec.optString("payInterfaceId"));
									OrderPriceUtil.setPriceLongValue(jPayDetails, OrderPayPriceKey.payMoneyAmount, payMoneyAmount);
									jPayDetails.put("tranSerialNo", tranSerialNo);
									jPayDetails.put("state", "1");
									jPayDetails.put("stateName", OrderHelper.getPayRecStateName("1"));
									String curTime = String.valueOf(System.currentTimeMillis());
									jPayDetails.put("createTime", curTime);
									jPayDetails.put("payTime", curTime);
									// Attaches a payment detail entry carrying the same amount,
									// serial number and paid state, stamped with one current time
									// for creation and payment.
									OrderUtil.setPayDetails(newPayRec, jPayDetails, userId);
	
									JSONObject jNewOrder = IsoneOrderEngine.orderService.getOrder(orderId);
									JSONObject jPriceInfo = OrderUtil.getPriceInfo(order);
									long totalOrderNeedPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice);
									long totalOrderPayPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice);
									// Example: need 10000 and paid 0, with Amt "120.00" giving
									// 12000, yields need -2000 clamped to 0 and paid 12000.
									totalOrderNeedPayPrice = totalOrderNeedPayPrice - payMoneyAmount;
									if (totalOrderNeedPayPrice < 0) {
										totalOrderNeedPayPrice = 0;
									}
									totalOrderPayPrice = totalOrderPayPrice + payMoneyAmount;
									OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderNeedPayPrice, totalOrderNeedPayPrice);
									OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.totalOrderPayPrice, totalOrderPayPrice);
	
									// updateOrder receives the order object from which newPayRec
									// and jPriceInfo were read, and is called before paySuccess.
									IsoneOrderEngine.orderService.updateOrder(orderId, order, userId);
	
									// The order is already saved as paid before this runs, so a
									// false result leaves the saved totals updated.
									boolean isOk = this.paySuccess(request, orderId, userId);
									if (isOk) {
										return errorMsg;
									} else {
										errorMsg = "修改订单状态失败，请与管理员查正!";
										return errorMsg;
									}
	
								} else {
									errorMsg = "返回价格错误!";
									return errorMsg;
								}
							} else {
								errorMsg = "交易失败，请与管理员查正!";
								return errorMsg;
							}
						} else {
							errorMsg = "安全验证错误!";
							return errorMsg;
						}
					} else {
						errorMsg = "支付接口key参数没有配置，请与管理员联系";
						return errorMsg;
					}
				} else {
					errorMsg = "支付接口参数没有配置，请与管理员联系";
					return errorMsg;
				}
			} else {
				errorMsg = "订单不存在，请与管理员联系";
				return errorMsg;
			}

		} catch (Exception e) {
			// The exception text is appended to the message returned to the caller.
			errorMsg = "返回支付结果错误，请与管理员联系!" + e.getMessage();
			e.printStackTrace();
			return errorMsg;
		}
	}

	/**
	 * Refund and query are not supported by this gateway class and always return null.
	 */
	@Override
	public JSONObject refund(JSONObject jPayRec) throws Exception {
		return null;
	}

	@Override
	public JSONObject query(JSONObject jPayRec) throws Exception {
		return null;
	}

	/**
	 * Returns false when either argument is null or the amounts differ; a parse failure leaves the
	 * bank amount at 0, so it matches only a zero moneyAmount.
	 */
	public boolean checkAmountEqual(JSONObject payRec, String bankAmount) throws Exception {
		boolean isEqual = false;
		if ((payRec != null) && (bankAmount != null)) {
			// A leading-dot amount is padded first, e.g. ".5" becomes "0.5", then 50.0, then 50.
			if ((bankAmount != null) && (bankAmount.startsWith(".")))
				bankAmount = "0" + bankAmount;
			long intBankAmount = 0L;
			long amount = 0L;
			try {
				Double totalPrice = Double.parseDouble(bankAmount) * 100;
				// round to whole cents to avoid floating-point truncation
				intBankAmount = Math.round(totalPrice);
				// moneyAmount defaults to 0 when missing, since optLong returns 0 for an absent
				// key.
				amount = payRec.optLong("moneyAmount");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Example: "12.34" times 100 gives about 1234.0000000000002, which rounds to 1234 and
			// matches a moneyAmount of 1234.
			if (amount == intBankAmount) {
				isEqual = true;
			}
		}

		return isEqual;
	}
}

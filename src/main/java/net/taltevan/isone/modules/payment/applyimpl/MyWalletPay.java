/*
 * Builds the payment form for a buyer's wallet balance and returns wallet money to the buyer when
 * a refund record is processed. getPayHTML looks up the payment record, order and payment
 * parameters. It caps the amount at the buyer's balance, signs the fields with MD5 and returns an
 * auto-named HTML form that posts to the configured toPayUrl. refund loads the refund document and
 * wraps the refund record as one wallet item. It hands that item to returnMyWallet, which credits
 * the account, then marks the matching refund-info entries and saves the document. Every outcome,
 * including failure, is reported as a JSON object with success and msg.
 */
package net.taltevan.isone.modules.payment.applyimpl;

import java.math.BigDecimal;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.account.AccountUtils;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.ordereventbus.impl.AdvancedEventBus;
import net.taltevan.isone.modules.orderrefund.RefundRecUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderUpdateUtil;
import net.taltevan.isone.modules.orderrefund.tools.RefundOrderValueUtil;
import net.taltevan.isone.modules.payment.bean.RealPayRecord;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyWalletPay extends AbstractPayInterface
{

	@Override
	public String getPayHTML(JSONObject jRealPayRec) throws Exception
	{
		// The same outerId drives the payment-record lookup, the signature and the posted
		// out_trade_no field.
		String out_trade_no = jRealPayRec.optString("outerId"); // 获取支付流水表
																// id
		RealPayRecord rpr = IsoneModulesEngine.realPayRecordService
				.getRealPayRecByOuterId(out_trade_no);
		// Failures return plain message text rather than HTML, so the caller gets a string either
		// way.
		if (rpr == null)
			return "支付记录不存在，请与管理员联系！";

		JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(jRealPayRec
				.optString("orderIds"));
		if (jOrder == null)
			return "订单不存在，请与管理员联系！";

		String merchantId = jOrder.optString("merchantId"); // 获取商家ID
		String aliasCode = jOrder.optString("aliasCode"); // 获取订单号

		// 读取支付方式参数
		ConcurrentHashMapExt hm = IsoneModulesEngine.merchantPaymentService
				.getParameterByPaymentId(jRealPayRec.optString("paymentId"));

		// Both toPayUrl and appSecret come from the payment method's parameter map; a blank value
		// stops before any balance is read or anything is signed.
		String toPayUrl = (String) hm.get("toPayUrl");
		if (StringUtils.isBlank(toPayUrl))
			return "参数toPayUrl配置不正确，请与管理员联系！";

		String appSecret = (String) hm.get("appSecret");
		if (StringUtils.isBlank(appSecret))
			return "参数appSecret配置不正确，请与管理员联系！";

		// 获取用户余额
		String buyUserId = OrderUtil.getBuyerId(jOrder);
		String userBalance = AccountUtils.getUserBalance(buyUserId,
				"head_merchant", "myWallet");
		// A balance string that is not a decimal makes this constructor throw, and that exception
		// leaves the method.
		BigDecimal userBalanceAmount = new BigDecimal(userBalance);
		// With a balance of zero or less the fee stays 0.00; otherwise it is the smaller of
		// balance and amount due, e.g. balance 30.00 and due 50.00 gives 30.00, balance 80.00
		// gives 50.00.
		String total_fee = "0.00";
		if (userBalanceAmount.compareTo(new BigDecimal(0)) > 0)
		{
			String needPayMoney = PriceUtil.getMoneyValue(jRealPayRec
					.optLong("needPayMoneyAmount"));
			BigDecimal needPayMoneyAmount = new BigDecimal(needPayMoney);
			if (userBalanceAmount.compareTo(needPayMoneyAmount) < 0)
			{
				total_fee = userBalanceAmount.toString();
			} else
			{
				total_fee = needPayMoneyAmount.toString();
			}
		}
		
		// Scales the fee by 100 and passes it through the same getMoneyValue formatter used for
		// needPayMoneyAmount, so the signed value has that formatter's layout.
		total_fee = PriceUtil.getMoneyValue(PriceUtil.multiply100(total_fee));

		// 发送时间戳
		String timestamp = DateUtil.getLongDate(System.currentTimeMillis());

		// 按照规则拼装签名串
		String sign = appSecret + merchantId + aliasCode + out_trade_no
				+ total_fee + timestamp + appSecret;

		// 利用标准md5方法加密签名串
		String md5Sign = DigestUtils.md5Hex(sign); // 获取签名

		StringBuffer html = new StringBuffer();

		// Only out_trade_no, timestamp and sign are posted; merchantId, aliasCode and total_fee
		// are part of the signature but are not sent as fields.
		html.append("<form name = 'payOrderForm' id='payOrderForm' method = 'post' action = '"
				+ toPayUrl + "'>");
		html.append("<input type = 'hidden' name = 'out_trade_no' value = '"
				+ out_trade_no + "'>");
		html.append("<input type = 'hidden' name = 'timestamp' value = '"
				+ timestamp + "'>");
		html.append("<input type = 'hidden' name = 'sign' value = '" + md5Sign
				+ "'>");
		html.append("<input type='submit' name='submitForm' value='提交付款'>");
		html.append("</form>");

		return html.toString();
	}

	@Override
	public String getFromBank(HttpServletRequest request, JSONObject payRec,
			String strMs, String signMs) throws Exception
	{
		// Returns null for every request.
		return null;
	}

	@Override
	public JSONObject refund(JSONObject jRefundRec) throws Exception
	{

		JSONObject jResult = new JSONObject();
		// 退款项失败的描述信息
		StringBuffer sb = new StringBuffer();
		JSONArray array = new JSONArray();
		// The refund record must carry money, refundWayId and id; the first one missing ends the
		// refund with success false and nothing changed.
		if (StringUtils.isBlank(jRefundRec.optString("money")))
		{
			return getReturnInfo(Boolean.FALSE, "退款信息缺少参数 money ，请与管理员联系！");
		}
		if (StringUtils.isBlank(jRefundRec.optString("refundWayId")))
		{
			return getReturnInfo(Boolean.FALSE, "退款信息缺少参数 refundWayId ，请与管理员联系！");
		}
		if (StringUtils.isBlank(jRefundRec.optString("id")))
		{
			return getReturnInfo(Boolean.FALSE, "退款信息缺少参数 refundRecId ，请与管理员联系！");
		}
		///获取退款单Id
		String refundDocId = RefundRecUtil.getRefundDocIdByRefundRecId(jRefundRec.optString("id"));
		// The document id is resolved from the record id, and a missing document ends the refund
		// before any wallet is credited.
		JSONObject jRefundDoc = IsoneModulesEngine.refundService.getRefund(refundDocId);
		if(jRefundDoc==null){
			return getReturnInfo(Boolean.FALSE, "退款失败，找不到退款单ID是:"+refundDocId+"的退款单！");
		}	
		JSONArray jRefundInfo=RefundOrderValueUtil.getRefundInfo(jRefundDoc);
		JSONObject jBuyerInfo=RefundOrderValueUtil.getBuyerInfo(jRefundDoc);
		String loginId = jBuyerInfo.optString("loginId");
		String isUserId = jBuyerInfo.optString("userId");
		String merchantId = jRefundDoc.optString("merchantId");
		JSONObject eWallet= new JSONObject();
		// money is read as a whole number; the event fired later divides it by 100 for its eWallet
		// value.
		long amount = jRefundRec.optLong("money");
		eWallet.put("eWallet", amount);
		eWallet.put("loginId", loginId);
		eWallet.put("buyerUserId", isUserId);
		eWallet.put("refundItemId", jRefundRec.optString("id"));
		eWallet.put("docId", jRefundDoc.optString("id"));
		array.put(eWallet);
		// 是否回退我的钱包成功标识
		boolean isEWalletOk = true;
		long currentTime = 0;
		try
		{
			// The array was just filled with exactly one item, so this branch runs; with an empty
			// array jResult would come back without success or msg.
			if (array.length() != 0)
			{
				// 回退我的钱包
				JSONObject jEWalletBack = returnMyWallet(isUserId, array);
				// success is false when any item failed or an exception hit inside returnMyWallet,
				// because that method sets it true only when neither happened.
				isEWalletOk = jEWalletBack.optBoolean("success");
				JSONArray jEWalletBackArr = jEWalletBack.optJSONArray("result");
				if (StringUtils.isNotBlank(jEWalletBack.optString("exception")))
				{
					sb.append("退我的钱包出现异常：" + jEWalletBack.optString("exception") + "<br>");
				}

				// Taken once, so every entry refunded in this call records the same
				// refundOrderTime.
				currentTime = System.currentTimeMillis();
				for (int i = 0; i < jEWalletBackArr.length(); i++)
				{
					JSONObject jBack = jEWalletBackArr.optJSONObject(i);
					boolean success = jBack.optBoolean("success");
					String description = jBack.optString("error");
					String refundItemId= jBack.optString("refundItemId");
					// Each wallet result is matched to refund-info entries by refundItemId;
					// entries with no matching result keep their previous values.
					for (int j = 0; j < jRefundInfo.length(); j++) {
						JSONObject jDetail=jRefundInfo.optJSONObject(j);
						if(refundItemId.equals(jDetail.optString("id"))){
							if (!success)
							{
								jDetail.put("refundDescription", description);
								sb.append("退我的钱包失败：" + description + "<br>");
							} else
							{
								// On success the eWallet_refundAfter event is fired with the order
								// code, buyer, refund ids and the amount divided by 100 before the
								// entry is marked refunded.
								HashMap ctx = new HashMap();
								ctx.put("orderAliasCode", jBack.optString("orderAliasCode"));
								ctx.put("buyerUserId", jBack.optString("buyerUserId"));
								ctx.put("refundId", jBack.optString("docId"));
								ctx.put("refundItemId", jBack.optString("refundItemId"));
								ctx.put("eWallet", PriceUtil.divide100(jBack.optLong("eWallet")));
								AdvancedEventBus.fire("eWallet_refundAfter", ctx);
								// State 1 marks the entry refunded, and factRefundPrice copies the
								// entry's own money value.
								jDetail.put("state", "1");
								jDetail.put("refundOrderTime", currentTime);
								jDetail.put("refundDescription",description);
								jDetail.put("factRefundPrice",jDetail.optString("money"));
								// When the entry names a refund interface, the defaultValue of its
								// lowerLimit and expenseRation settings is copied onto the entry;
								// absent settings are skipped.
								if(StringUtils.isNotBlank(jDetail.optString("refundInterfaceId"))){									
									JSONObject jPayInterface= IsoneModulesEngine.payInterfaceService.getPayInterface(jDetail.optString("refundInterfaceId"));
									if(null!=jPayInterface)
									{
										JSONObject valuesJson=jPayInterface.optJSONObject("values");
										if(null!=valuesJson)
										{
											JSONObject lowerLimit=valuesJson.optJSONObject("lowerLimit");
											JSONObject expenseRation=valuesJson.optJSONObject("expenseRation");
											if(null!=lowerLimit)
											{
												jDetail.put("lowerLimit", lowerLimit.optString("defaultValue"));
											}
											if(null!=expenseRation)
											{
												jDetail.put("expenseRation", expenseRation.optString("defaultValue"));
											}
										}	
									}
								}
							}
						}
					}
				}
				///更新退款单
				jRefundDoc.put("refundInfo", jRefundInfo);
				// The refund document is saved; success is FALSE when any item failed, and the
				// failures are described in msg.
				RefundOrderUpdateUtil.setRefundState(jRefundDoc, "u_sys");
				// The document is saved even when some items failed, so failure descriptions
				// written above are persisted with it.
				IsoneModulesEngine.refundService.updateRefundOrder(jRefundDoc.optString("id"), jRefundDoc, "u_sys");
				jResult.put("success", isEWalletOk);
				jResult.put("msg", StringUtils.isBlank(sb.toString()) ? "修改退款单状态成功" : sb.toString());
			}
		} catch (Exception e)
		{
			// Any exception in the loop or in saving yields success false with the exception
			// message; if it came before the save, the document is left unsaved.
			e.printStackTrace();
			isEWalletOk = Boolean.FALSE;
			jResult.put("success", isEWalletOk);
			jResult.put("msg", "退我的钱包金额出现异常,异常信息为：" + e.getMessage());
		}
		return jResult;
	}

	/**
	 * Shared shape for early exits: success flag plus msg text.
	 */
	private JSONObject getReturnInfo(boolean success, String msg)
			throws Exception
	{
		JSONObject jResult = new JSONObject();
		jResult.put("success", success);
		jResult.put("msg", msg);
		return jResult;
	}
	/**
	 * Credits each item's eWallet amount to the buyer's myWallet account and writes success and
	 * error onto the item itself; the mutated array is returned as result.
	 */
	private JSONObject returnMyWallet(String buyerId,
			JSONArray jReturnEWallet) throws Exception
	{
		JSONObject jReturn = new JSONObject();
		// Shared across all items, so one failure leaves error non-blank and success is then never
		// set to true.
		String error = new String();
		try
		{
			int length = jReturnEWallet.length();
			for (int i = 0; i < length; i++)
			{
				JSONObject jUserEWallet = (JSONObject) jReturnEWallet.get(i);
				long eWallet = jUserEWallet.optLong("eWallet");
				String refundOrderId = jUserEWallet.optString("docId");
				long realMoneyAmount = jUserEWallet.optLong("eWallet");
				// A zero amount, which also covers a missing eWallet key since optLong defaults to
				// 0, fails the item without touching the account.
				if (eWallet == 0)
				{
					error = "实际退款金额为0或者空值";
					jUserEWallet.put("error", error);
					jUserEWallet.put("success", Boolean.FALSE);
				} else
				{
					JSONObject jRefundOrder = IsoneModulesEngine.refundService.getRefund(refundOrderId);
					if (jRefundOrder == null)
					{
						error = "找不到对应退款单";
						jUserEWallet.put("error", error+"，传入退款单编号:"+refundOrderId);
						jUserEWallet.put("success", Boolean.FALSE);
					} else
					{
						String merchantId = RefundOrderValueUtil.getMerchantId(jRefundOrder);
						if (StringUtils.isBlank(merchantId))
						{
							error = "退款单不存在merchantId";
							jUserEWallet.put("error", error);
							jUserEWallet.put("success", Boolean.FALSE);
						} else
						{
							String refundType = RefundOrderValueUtil.getRefundType(jRefundOrder);
							String aliasCode = "";
							// Return refunds take their code from the return order, all other
							// types from the order; the type also picks the reason text saved with
							// the account change.
							if (refundType.equals("return"))
							{
								aliasCode = RefundOrderValueUtil.getReturnOrderAliasCode(jRefundOrder);
							} else
							{
								aliasCode = RefundOrderValueUtil.getOrderAliasCode(jRefundOrder);
							}							
							String orderId = RefundOrderValueUtil.getOrderId(jRefundOrder);
							String reason = "";
							if (refundType.equals("return"))
							{
								reason = reason + "退货单退货成功后退还的金额，退货单号为：" + aliasCode;
							} else if (refundType.equals("change"))
							{
								reason = reason + "订单变更成功后退还的金额，订单号为：" + aliasCode;
							} else if (refundType.equals("cancel"))
							{
								reason = reason + "订单取消成功后退还的金额，订单号为：" + aliasCode;
							} else if (refundType.equals("reason"))
							{
								reason = reason + "订单特殊原因申请退款成功后退还的金额，订单号为：" + aliasCode;
							} else
							{
								reason = reason + "订单退货、变更、取消等成功后操作退还的金额，订单号为：" + aliasCode;
							}
							// In single-merchant mode the credit always goes to the head_merchant
							// account, whatever merchant the refund document names.
							boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
							if (!multi_merchant)
								merchantId = "head_merchant";
							// The same value is passed for the amount and the real money amount,
							// because both were read from the item's eWallet key.
							JSONObject jDoResult = IsoneModulesEngine.accountService
								.updateAccount(buyerId, merchantId, "myWallet",
											   eWallet, reason, "u_0",
											   "objType_user",
											   "transationType_order_rollpay", orderId,
											   true, realMoneyAmount, null);
							// The account call reports its outcome in status; false fails only
							// this item, and the loop continues.
							boolean isOk = jDoResult.optBoolean("status");
							if (!isOk)
							{
								error = "修改我的钱包失败";
								jUserEWallet.put("error", error);
								jUserEWallet.put("success", Boolean.FALSE);
							}else
							{
								jUserEWallet.put("success", Boolean.TRUE);
							}
						}
					}
				}
			}

		} catch (Exception e)
		{
			e.printStackTrace();
			jReturn.put("exception", InteractionUtils.getExceptionLog(e));
			jReturn.put("success", Boolean.FALSE);
			// Once an exception occurs, the result array still carries the outcomes of the items
			// processed so far.
			jReturn.put("result", jReturnEWallet);
			return jReturn;
		}
		// When an item failed, success is left unset, and optBoolean on it then reads false.
		if (StringUtils.isBlank(error) && StringUtils.isBlank(jReturn.optString("exception")))
		{
			jReturn.put("success", Boolean.TRUE);
		} 
		// result holds the same array that was passed in, now carrying each item's success and
		// error.
		jReturn.put("result", jReturnEWallet);
		return jReturn;
	}
}

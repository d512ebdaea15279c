/*
 * Credits a finished order's buyer with shopping integral once a configured delay after completion
 * has passed. init stores the order id, and exec then runs with the order locked: it loads the
 * order, checks its states and finish time, calls doGiveIntegral and saves the order.
 * doGiveIntegral either hands the amount to an event-bus listener or updates accounts under a
 * per-merchant lock, and every outcome ends in an order log entry.
 */
package net.taltevan.isone.tasks.order;

import java.util.HashMap;
import java.util.Map;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.account.AccountTypeUtil;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.noticeTrigger.NoticeTemplateUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderSignUtil;
import net.taltevan.isone.modules.order.OrderSystemArgusUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.order.ordereventbus.impl.AdvancedEventBus;
import net.taltevan.isone.modules.orderrefund.RefundHelper;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * The order id is the task's only state, so init and getParams round-trip it and a task can be
 * rebuilt from its params string.
 */
public class GiveIntegralTask extends AbstractGiveIntegralTask implements ITask {
	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	String orderId;

	@Override
	public void init(String params) throws Exception {

		orderId = params;

	}

	@Override
	public String getParams() throws Exception {
		return orderId;
	}

	/**
	 * A refund state of p302 or p303 rejects the order whatever the other states are. Otherwise it
	 * needs a process state other than p111, plus either pay state p201 or process state p112; for
	 * example, p112 with no refund passes.
	 */
	private static boolean checkOrderCanGiveOfOrderState(JSONObject jOrder) throws Exception{
		JSONObject jStates = OrderUtil.getStates(jOrder);
		OrderState processState = OrderUtil.getProcessStateValue(jStates);
		OrderState payState = OrderUtil.getPayStateValue(jStates);
		OrderState refundState = OrderUtil.getRefundStateValue(jStates);
		if (refundState == OrderState.p302 || refundState == OrderState.p303) {
			return Boolean.FALSE;
		}
		if (processState != OrderState.p111 && (payState == OrderState.p201 || processState == OrderState.p112)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Caches the delay under a key built as the order type name, an underscore and the seller id.
	 * The configured value is multiplied by 1000 so it can be added to the millisecond finishTime,
	 * e.g. 86400 becomes 86400000. exec passes a fresh map each call, so the cache only lasts one
	 * call.
	 */
	private static long getLeftTime(JSONObject jOrder, Map<String, Long> orderType_merId2leftTime) throws Exception{
		String key = OrderUtil.getOrderType(jOrder).name() + "_"
				+ OrderUtil.getSellerId(jOrder);
		if (!orderType_merId2leftTime.containsKey(key)) {
			long orderTypeLeftTime = OrderSystemArgusUtil
					.getOrderGiveIntegralTime(jOrder);
			orderTypeLeftTime *= 1000;
			orderType_merId2leftTime.put(key, orderTypeLeftTime);
		}
		return orderType_merId2leftTime.get(key);

	}

	// 返回 0：余额足够或允许负数；1：余额不足；-1：检查出错
	private static int checkMerchantAccountBalance(String merchantId, long lIntegralGivePrice) {
		// When negative balances are allowed it returns 0 without reading any account. Otherwise a
		// balance of 500 against a give of 600 returns 1, and any exception returns -1.
		try {
			String accountType = "shoppingIntegral";
			boolean isAllowNegative = MerchantSysArgumentUtil.merchantAccountIsAllowNegative();
			if (isAllowNegative) {
				return 0;
			}
			String accountId = IsoneModulesEngine.accountService.getId(merchantId, "head_merchant", accountType);
			long accountBalance = IsoneModulesEngine.accountService.getObjAccount(accountId);

			if (accountBalance - lIntegralGivePrice >= 0) {
				return 0;
			} else {
				return 1;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Returns 0 when nothing is frozen for the order or the release succeeds, and -1 on a failed
	 * update or an exception.
	 */
	private static int unFreezeIntegral(JSONObject jOrder, String integralTypeName) {
		int result = 0;
		try {
			String accountType = "shoppingIntegral";
			String orderId = OrderUtil.getOrderId(jOrder);
			String merchantId = OrderUtil.getSellerId(jOrder);
			String aliasCode = OrderUtil.getOrderAliasCode(jOrder);

			String orderAtomId = IsoneModulesEngine.accountFreezeService.getOrderAtomId(orderId);
			long integralPrice = IsoneModulesEngine.accountFreezeService.getAccountBalance(orderAtomId);

			if (integralPrice <= 0) {
				return result;
			}

			String reason = "完成订单(" + aliasCode + ")赠送" + integralTypeName + "成功，解冻商家的" + integralTypeName;
			boolean isOk = IsoneModulesEngine.accountFreezeService.updateAccountBalance(merchantId, accountType, -integralPrice, reason, "u_sys");

			if (isOk) {
				// The order's frozen balance is zeroed only after the merchant side is updated, so
				// a repeated call finds 0 and returns early.
				IsoneModulesEngine.accountFreezeService.createAndSetBalance(orderAtomId, 0);
			} else {
				return -1;
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}



	/**
	 * Result codes: 0 means given, 1 means refused or failed with a message, and -1 means nothing
	 * is left after deduction. The initial 2 survives when the buyer id is blank, when the account
	 * update fails or when an exception is rethrown.
	 */
	private static int doGiveIntegral(JSONObject jOrder, String integralTypeName) throws Exception {
		String integralGivePrice = null, errMsg = null, unFreeMsg = null;
		String orderId = OrderUtil.getOrderId(jOrder);
		String buyerId = OrderUtil.getBuyerId(jOrder);
		String merchantId = OrderUtil.getSellerId(jOrder);
		int result = 2;
		long needReduceIntegral = 0L ;
		try {
			// Amounts are whole hundredths; divide100 turns them into the display string used in
			// log messages.
			long lIntegralGivePrice = getTotalIntegralGivePriceByOrderItems(jOrder);
			integralGivePrice = PriceUtil.divide100(lIntegralGivePrice);
			if (lIntegralGivePrice > 0) {
				// The order sign blocks giving a second time.
				if (OrderSignUtil.isGiveUserIntegralOfOrder(jOrder)) {
					errMsg = "订单" + integralTypeName + "已赠送过，不能重复赠送" + integralTypeName;
					result = 1;
					return result;
				}
				JSONObject jBuyerInfo =  OrderUtil.getBuyerInfo(jOrder);
				buyerId = jBuyerInfo.optString("userId");
				if(StringUtils.isBlank(buyerId)){
					errMsg = "找不到购买者信息。";
					return result;
				}
				JSONObject jSellerInfo =  OrderUtil.getSellerInfo(jOrder);
				merchantId = jSellerInfo.optString("merId");
				if(StringUtils.isBlank(merchantId)){
					merchantId = "head_merchant";
				}
				// 扣除不返积分的部分
				needReduceIntegral = RefundHelper.getNoDeductAccount(OrderUtil.getOrderAliasCode(jOrder),
						merchantId);
				// For example, 1000 to give with 300 not returned leaves 700. If the non-returned
				// part is equal or larger, the method returns -1.
				lIntegralGivePrice = lIntegralGivePrice - needReduceIntegral;
				if (lIntegralGivePrice > 0) {
					boolean isEnableAppIntegral = MerchantSysArgumentUtil.getSysArgumentValue("isEnableAppIntegral");
					// This branch sets result 0 after firing the event, with no balance check,
					// account update or order sign here.
					if (isEnableAppIntegral) {
						Map<String, Object> ctx = new HashMap<String, Object>();
						ctx.put("orderId", orderId);
						ctx.put("integralGivePrice", PriceUtil.divide100(lIntegralGivePrice));
						AdvancedEventBus.fire("giveIntegralByBigMemberSys", ctx);
						result = 0;
					} else {
						boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
						if (!multi_merchant) {
							merchantId = "head_merchant";
						}
						try {
							// Locking on the merchant id serialises the balance check and the
							// credit for one merchant; the finally block always unlocks.
							StaticPigeonEngine.pigeon.getLock().Lock(merchantId);
							if (multi_merchant) {
								int checkVal = checkMerchantAccountBalance(merchantId, lIntegralGivePrice);
								if (checkVal == -1) {
									errMsg = "检查商家" + integralTypeName + "帐户可用余额失败。";
									// Queues a retry and returns 1; the outer finally still writes
									// the failure log.
									ReGiveIntegralTask.addTaskQueue(orderId);
									return 1;
								} else if (checkVal == 1) {
									errMsg = "商家" + integralTypeName + "帐户可用余额不足,请及时充值。";
									ReGiveIntegralTask.addTaskQueue(orderId);
									return 1;
								}
							}

							boolean isOk = IsoneModulesEngine.accountService.updateAccount(buyerId, merchantId, "shoppingIntegral",
									lIntegralGivePrice, OrderUtil.getOrderAliasCode(jOrder) + "订单完成赠送"
											+ integralTypeName, "u_0", "objType_user", "transationType_order", orderId);
							if (isOk) {
								if (multi_merchant) {
									// A failed unfreeze leaves result unchanged and only appends a
									// manual-handling note to the success log.
									int __val = unFreezeIntegral(jOrder, integralTypeName);
									if (__val != 0) {
										unFreeMsg = "解冻此订单冻结的积分失败!";
									}
								}
								
								JSONObject jLabel = NoticeTemplateUtil.getAccountLabel(jOrder, lIntegralGivePrice, "订单完成赠送", OrderUtil.getOrderAliasCode(jOrder) + "订单完成赠送"+integralTypeName);
								if (jLabel != null)
									IsoneModulesEngine.noticeTrigger.sendNotice(OrderUtil.getBuyerId(jOrder), "notice_55300", OrderUtil.getSellerId(jOrder), jLabel);
								
								// exec saves jOrder after this method returns.
								boolean doSign = OrderSignUtil.doGiveUserIntegralOfOrder(jOrder);
								if (doSign) {
									result = 0;
								} else {
									errMsg = "已进行订单赠送，但订单标识为已赠送标识失败。";
									result = 1;
								}
							} else {
								errMsg = integralTypeName + "赠送，修改" + integralTypeName + "失败。";
							}
						} finally {
							StaticPigeonEngine.pigeon.getLock().Unlock(merchantId);
						}
					}
				} else {
					result = -1;
					return result;
				}
			} else {
				errMsg = "订单赠送" + integralTypeName + "不符合要求，赠送的" + integralTypeName + "额不大于0。";
				result = 1;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			errMsg = ExceptionUtil.getStackMsg(ex);
			throw ex;
		} finally {
			// Runs on every path, including early returns and rethrown exceptions, so each attempt
			// leaves exactly one log entry.
			JSONObject jUpdateLog = new JSONObject();
			jUpdateLog.put("ip", "");
			jUpdateLog.put("userId", "u_0");

			jUpdateLog.put("realName", "系统");
			jUpdateLog.put("updateMid", "head_merchant");
			jUpdateLog.put("updateMerName", "系统平台");
			jUpdateLog.put("time", String.valueOf(System.currentTimeMillis()));
			jUpdateLog.put("description", "完成订单赠送" + integralTypeName + "给会员。");
			jUpdateLog.put("oldValue", "");
			// Success is logged only when no error message was set and result is 0.
			if (!StringUtils.isNotBlank(errMsg) && result == 0) {
				String msg = "完成订单赠送" + integralTypeName + "给会员成功，赠送" + integralTypeName + "额为：" + integralGivePrice;
				if(StringUtils.isNotBlank(unFreeMsg)){
					msg = msg+",但"+unFreeMsg + ",需要人工解冻处理";
				}
				jUpdateLog.put("newValue", msg);
				IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT118, jUpdateLog);
			} else {
				// Only the -1 case logs as "no need to give" under OLT118; every other failure
				// logs errMsg under OLT120.
				if(result < 0){
					jUpdateLog.put("newValue", "完成订单赠送" + integralTypeName + "给会员失败，原因是无需赠送，赠送" + integralTypeName
							+ "额为：" + integralGivePrice);
					IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT118, jUpdateLog);
				} else {
					jUpdateLog.put("newValue", "完成订单赠送" + integralTypeName + "给会员失败，原因：" + errMsg);
					IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT120, jUpdateLog);
				}
			}
		}
		return result;
	}

	@Override
	public void exec() throws Exception {
		try {
			// The order lock is held for the whole run and released in finally, even on early
			// returns.
			IsoneOrderEngine.orderService.getLocker().Lock(orderId);
			JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
			if(!checkOrderCanGiveOfOrderState(jOrder)){
				return ;
			}
			JSONObject jFinishInfo = OrderUtil.getOrderFinishInfo(jOrder);
			if (null == jFinishInfo) {
				return;
			} else {
				long curTime = System.currentTimeMillis();
				Map<String, Long> orderType_merId2leftTime = new HashMap<String, Long>();
				long orderTypeLeftTime = getLeftTime(jOrder, orderType_merId2leftTime);
				long queTime = jFinishInfo.optLong("finishTime");

				// With finishTime 1000000 and a delay of 86400000, the task does nothing until the
				// current time reaches 87400000. A missing finishTime reads as 0, so the order
				// counts as due at once.
				if (queTime + orderTypeLeftTime > curTime) {
					return;
				}
			}

			String integralTypeName =AccountTypeUtil.getShoppingIntegralName();

			doGiveIntegral(jOrder,integralTypeName);

			// The order is saved whatever result doGiveIntegral returned, but an exception skips
			// the save.
			IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, "u_sys");

		} finally {
			IsoneOrderEngine.orderService.getLocker().Unlock(orderId);
		}
	}

}

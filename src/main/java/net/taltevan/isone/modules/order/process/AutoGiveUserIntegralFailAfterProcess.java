/*
 * Retries granting the order's shopping integral to the buyer of a completed order, driven by a
 * per-merchant queue of earlier failures. getGiveFailTask pages through the queue, loads the
 * orders through getOrderId2ObjMap and hands each one to doGiveIntegral. In multi-merchant mode
 * doGiveIntegral first calls checkMerchantAccountBalance, which releases the order's frozen
 * merchant amount. When the check or the credit fails, it calls redoFreezeIntegral to freeze that
 * amount again. Queue entries stay only while doGiveIntegral returns 2 or throws.
 */
package net.taltevan.isone.modules.order.process;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.account.AccountTypeUtil;
import net.taltevan.isone.modules.merchant.MerchantSysArgumentUtil;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderSignUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.orderrefund.RefundHelper;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 订单完成后赠送会员积分失败时的补送处理：
 * 
 * 给会员赠送订单的赠送积分，并写入订单日志。
 */
@Deprecated
public class AutoGiveUserIntegralFailAfterProcess {

	public static boolean isRunning = false;
	public static final String LOCK_KEY = "AutoGiveUserIntegralFailAfterProcess";
	private static Log log = LogFactory.getLog(AutoGiveUserIntegralFailAfterProcess.class);

	public static void run(String[] args) throws Exception {
	}

	private static int getGiveFailTask(String merchantId) throws Exception {
        String listName = "giveUserIntegralFailTask_" + merchantId;
		ISortList iSortList = IsoneModulesEngine.dateQueueService.getQueueRecordList(listName);
		// The loop bound is this size, read once; the loop also stops early when a page comes back
		// empty.
		int size = (int) iSortList.getSize();

        int start = 0;
        int limit = 30;
		Map<String, JSONObject> orderId2ObjMap = null;
        String orderId = null;
        JSONObject jOrder = null;
        int giveIntegral = 0;
        String integralName = AccountTypeUtil.getShoppingIntegralName();

        // Each pass reads up to 30 entries from offset start, then advances start by the number
        // read.
        while (start < size) {
            List<SortListObject> lists = iSortList.getRange(start, limit);
            if (lists == null || lists.size() == 0)
                break;

            start += lists.size();
            orderId2ObjMap = getOrderId2ObjMap(lists);

            for (SortListObject sObj : lists) {
                try {
                    orderId = sObj.getObjid();

                    jOrder = orderId2ObjMap.get(orderId);
                    // A queue entry whose order was not returned by the order service cannot be
                    // processed, so it is dropped.
                    if (jOrder == null) {
                        iSortList.delete(sObj);
                        // Deleting an entry shifts later entries one place forward, so start is
                        // stepped back to keep the next page from skipping one. For example, 30
                        // read with 5 deleted gives start 25, and getRange(25, 30) then picks up
                        // the entries that moved down.
                        start--;
                        continue;
                    }

                    giveIntegral = doGiveIntegral(jOrder, integralName);
                    // Results 0 (granted), 1 (nothing more to grant) and -1 (nothing left after
                    // the reduction) all end the retry; only 2 keeps the entry queued.
                    if (giveIntegral < 2) {
                        iSortList.delete(sObj);
                        start--;
                    }
                } catch (Exception ee) {
                    // An exception from one order is only printed, so that entry stays in the
                    // queue and the loop goes on with the next.
                    ee.printStackTrace();
                }
            }
        }

        // Returns how many entries remain queued after this sweep.
        return (int)iSortList.getSize();
    }

    private static int doGiveIntegral(JSONObject jOrder, String integralName) throws Exception {
        String integralGivePrice = null;    //赠送积分额（格式化后）
        /**
         * 返回值：
         * 			0--给会员赠送积分成功。
         * 			1--无需或无法再赠送。
         * 			2--赠送失败，保留在补送队列中。
         * 			-1--扣减后没有可赠送的积分。
         */
        String orderId = OrderUtil.getOrderId(jOrder);
        String errMsg = null;
        JSONObject jUpdateLog = null;
        // Defaults to 2, so the blank-buyer return and a failed account update leave the order
        // queued for another try.
        int result = 2;
		long needReduceIntegral = 0L;   //需要从赠送积分中扣减的积分
        try {
            JSONObject jOrderPriceInfo = OrderUtil.getPriceInfo(jOrder);
            long lIntegralGivePrice = OrderPriceUtil.getPriceLongValue(jOrderPriceInfo, OrderPriceKey.integralGivePrice);
            integralGivePrice = OrderPriceUtil.getPriceFormatValue(jOrderPriceInfo, OrderPriceKey.integralGivePrice);
            // The grant amount is read as a long for the checks and as formatted text for the
            // success log.
            if (lIntegralGivePrice <= 0) {
                errMsg = "订单赠送" + integralName + "不符合要求，赠送的" + integralName + "额不大于0。";
                result = 1;
                return result;
            }
            // Skips an order already marked as granted, so a duplicate queue entry cannot credit
            // the buyer twice.
            if (OrderSignUtil.isGiveUserIntegralOfOrder(jOrder)) {
                errMsg = "订单" + integralName + "已赠送过，不能重复赠送" + integralName;
                result = 1;
                return result;
            }
            JSONObject jBuyerInfo = OrderUtil.getBuyerInfo(jOrder);
            String buyerId = jBuyerInfo.optString("userId");
            if (StringUtils.isBlank(buyerId)) {
                errMsg = "找不到购买者信息。";
                return result;
            }
            JSONObject jSellerInfo = OrderUtil.getSellerInfo(jOrder);
            String merchantId = jSellerInfo.optString("merId");
            if (StringUtils.isBlank(merchantId)) {
                // A seller with no merId falls back to head_merchant for the non-deductible
                // lookup.
                merchantId = "head_merchant";
            }
            needReduceIntegral = RefundHelper.getNoDeductAccount(OrderUtil.getOrderAliasCode(jOrder), merchantId);
            // Example: a grant of 500 with 200 non-deductible credits 300. With 500 non-deductible
            // the amount drops to 0, the method returns -1 and the entry is removed.
            lIntegralGivePrice -= needReduceIntegral;
            if (lIntegralGivePrice <= 0) {
                //扣减后没有可赠送的积分
                errMsg = "扣减后没有可赠送的" + integralName + "。";
                return -1;
            }
            boolean multi_merchant = MerchantSysArgumentUtil.isAppMulMerchant();
            // In single-merchant mode the credit below always goes to head_merchant, even though
            // the reduction above used the seller's id.
            if (!multi_merchant) {
                merchantId = "head_merchant";
            }
            if (multi_merchant) {
                //检查商家赠送型消费金可用余额是否足够。
                int checkVal = checkMerchantAccountBalance(jOrder, lIntegralGivePrice, integralName);
                if (checkVal == -1) {
                    errMsg = "检查商家" + integralName + "帐户可用余额失败。";
                    // checkMerchantAccountBalance may already have released the order's freeze
                    // before failing, so the amount is frozen again before the retry is kept.
                    redoFreezeIntegral(jOrder, integralName);
                    return 2;
                }
                if (checkVal == 1) {
                    errMsg = "商家" + integralName + "帐户可用余额不足,请及时充值。";
                    redoFreezeIntegral(jOrder, integralName);
                    return 2;
                }
            }
            //执行给用户赠送赠送积分型消费金。
            boolean isOk = IsoneModulesEngine.accountService.updateAccount(buyerId, merchantId,
                    "shoppingIntegral", lIntegralGivePrice, OrderUtil
                            .getOrderAliasCode(jOrder)
                            + "订单完成商家赠送" + integralName,
                    "u_0", "objType_user", "transationType_order", orderId);
            if (!isOk) {
                errMsg = integralName + "赠送，修改" + integralName + "失败。";
                // The balance check, and so the freeze release, happens only in multi-merchant
                // mode, so only then is the freeze redone.
                if (multi_merchant) {
                    int redoVal = redoFreezeIntegral(jOrder, integralName);
                    if (redoVal == 0) {
                        errMsg += "重新冻结赠送" + integralName + "成功。";
                    } else {
                        errMsg += "重新冻结赠送" + integralName + "失败。";
                    }
                }
                return result;
            }
            if (isOk) {
                // The order is marked as granted only after the credit succeeds. If marking fails,
                // the method returns 1 to end the retries, which keeps a later sweep from
                // crediting the buyer again.
                boolean doSign = OrderSignUtil.doGiveUserIntegralOfOrder(jOrder);
                if (doSign) {
                    result = 0;
                } else {
                    //已完成了积分赠送，但是标识不成功，
                    errMsg = "已进行订单赠送，但订单标识为已赠送标识失败。";
                    result = 1;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            errMsg = ExceptionUtil.getStackMsg(ex);
            // The error text is kept for the finally block, and the exception is rethrown to
            // getGiveFailTask, which leaves the entry queued.
            throw ex;
		} finally {
			jUpdateLog = new JSONObject();
			jUpdateLog.put("ip", "");
			jUpdateLog.put("userId", "u_0");
			jUpdateLog.put("realName", "系统");
			jUpdateLog.put("updateMid", "head_merchant");
			jUpdateLog.put("updateMerName", "系统平台");
			jUpdateLog.put("time", String.valueOf(System.currentTimeMillis()));
			jUpdateLog.put("description", "完成订单赠送" + integralName + "给会员(自动补送)。");
			jUpdateLog.put("oldValue", "");
			// Every early return and every failure sets errMsg, so the success log is written only
			// when result is 0.
			if (StringUtils.isBlank(errMsg) || result == 0) {
				jUpdateLog.put("newValue", "完成订单赠送" + integralName + "给会员成功，赠送" + integralName + "额为："
						+ integralGivePrice);
				IsoneOrderEngine.orderLogService.addLog(orderId, OrderLogType.OLT118, jUpdateLog);
			}
		}
		return result;
	}

	/**
	 * 检查账户是否有足够的余额。
	 * 
	 * 该方法解冻相应订单的冻结金额（如果有的话），查询出商家帐户余额、计算出可用余额，判断可用余额是否足够。
	 * 
	 * @param lIntegralGivePrice
	 *            应从该账户支出的赠送金额。
	 * 
	 * @return 0--可用金额足够；1--可用金额不足；-1--检查出错。
	 */
	private static int checkMerchantAccountBalance(JSONObject jOrder, long lIntegralGivePrice, String integralName) {
		// Releasing the order's freeze comes first, so the frozen total used below no longer
		// includes this order.
		try {
			String accountType = "shoppingIntegral";
			String orderId = OrderUtil.getOrderId(jOrder);
			String merchantId = OrderUtil.getSellerId(jOrder);
			String aliasCode = OrderUtil.getOrderAliasCode(jOrder);
			String orderAtomId = IsoneModulesEngine.accountFreezeService.getOrderAtomId(orderId);
			//// 解冻该订单所占金额。
			long integralPrice = IsoneModulesEngine.accountFreezeService.getAccountBalance(orderAtomId);
			// A negative amount on the merchant freeze balance releases it; an order with no
			// positive frozen amount is left alone.
			if (integralPrice > 0) {
				String reason = "完成订单(" + aliasCode + ")赠送" + integralName + "给会员，解冻商家赠送的" + integralName + "";
				// 给商家帐户解冻。
				IsoneModulesEngine.accountFreezeService.updateAccountBalance(merchantId, accountType, -integralPrice,
						reason, "u_sys");
			}
			//// 再从可用余额中扣除现在还应支出的金额。
			boolean isAllowNegative = MerchantSysArgumentUtil.merchantAccountIsAllowNegative();
			// When negative merchant balances are allowed, this returns 0 after the freeze has
			// been released, without reading the balance.
			if (isAllowNegative) {// 允许商家帐户余额为负时直接视为足够
				return 0;
			}

			String accountId = IsoneModulesEngine.accountService.getId(merchantId, "head_merchant",
					accountType);
			long accountBalance = IsoneModulesEngine.accountService.getObjAccount(accountId);
			String accountAtomId = IsoneModulesEngine.accountFreezeService.getId(merchantId, accountType);
			long freezeAccountBalance = IsoneModulesEngine.accountFreezeService.getAccountBalance(accountAtomId);
			if (freezeAccountBalance > 0) {
				accountBalance -= freezeAccountBalance;
			}
			// Example: a balance of 1000 with 300 frozen leaves 700 available. A grant of 600
			// leaves 100 and returns 0, while a grant of 800 gives -100 and returns 1.
			long balanceResult = accountBalance - lIntegralGivePrice;
			if (balanceResult >= 0) {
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
	 * 赠送失败时重新冻结订单对应的商家赠送型消费金。
	 * 
	 * @param jOrder
	 * @param integralName
	 * @return 0--成功；-1--出错。
	 */
	private static int redoFreezeIntegral(JSONObject jOrder, String integralName) {
		int result = 0;
		try {
			String accountType = "shoppingIntegral";
			String orderId = OrderUtil.getOrderId(jOrder);
			String merchantId = OrderUtil.getSellerId(jOrder);
			String aliasCode = OrderUtil.getOrderAliasCode(jOrder);
			String orderAtomId = IsoneModulesEngine.accountFreezeService.getOrderAtomId(orderId);
			// Reads the order's freeze amount again and adds the same positive value back to the
			// merchant's frozen total.
			long integralPrice = IsoneModulesEngine.accountFreezeService.getAccountBalance(orderAtomId);
			if (integralPrice > 0) {
				String reason = "完成订单(" + aliasCode + ")赠送" + integralName + "失败，重新冻结商家赠送的" + integralName;
				// 给商家帐户冻结。
				IsoneModulesEngine.accountFreezeService.updateAccountBalance(merchantId, accountType, integralPrice,
						reason, "u_sys");
				// A failed balance notice is only printed and does not change the 0 result.
				try {
					IsoneModulesEngine.accountFreezeService.checkBalanceAndSendNotice(merchantId, accountType);
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}

	private static Map<String, JSONObject> getOrderId2ObjMap(List<SortListObject> lst) throws Exception {
		List<JSONObject> orderList = IsoneOrderEngine.orderService.getListData(lst, Boolean.FALSE);
        // Orders are keyed by order id so getGiveFailTask can match each queue entry by its objid;
        // a repeated id keeps the last order read.
        Map<String, JSONObject> orderId2ObjMap = new ConcurrentHashMapExt<String, JSONObject>();
        String orderId = null;
		for (JSONObject jOrder : orderList) {
			orderId = OrderUtil.getOrderId(jOrder);
			orderId2ObjMap.put(orderId, jOrder);
		}
		return orderId2ObjMap;
	}

}

/*
 * Works through pending rollback records of type integral, at most 100 per run, and returns used
 * points to each user. A static isRunning flag, guarded by synchronizing on LOCK_KEY, stops
 * overlapping runs in one JVM. For each record it skips ones already rolled back, caps retries at
 * three, and checks that the amount does not exceed the points the order paid minus those already
 * refunded. rollbackIntegral then credits the user and, under the order lock, adds the amount to
 * the stored order's integralRefundPrice. Each attempt is logged on the order.
 */
package net.taltevan.isone.modules.order.process;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderAccountRollbackHelper;
import net.taltevan.isone.modules.order.OrderCardHelper;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderAccountRollbackType;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.orderaccountrollback.IOrderAccountMoneyRollback;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.list.ISortList;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 异步回退用户已使用的积分。
 */
public class OrderRollbackIntegralProcess {

	/**
	 * Filled lazily by rollbackIntegral the first time it logs, then reused.
	 */
	public static String LOCAL_IP = null;

	public static boolean isRunning = false;

	public static final OrderAccountRollbackType type = OrderAccountRollbackType.integral;

	public static final String LOCK_KEY = "OrderRollbackIntegralProcess";

	private static Log log = LogFactory
			.getLog(OrderRollbackIntegralProcess.class);

	public static void run(String[] args) throws Exception {
		synchronized (LOCK_KEY) {
			if (isRunning) {
				return;
			}
			isRunning = true;
		}
		try {
			IOrderAccountMoneyRollback rollbackService = IsoneOrderEngine.rollbackMoneyService;
			ISortList sortList = rollbackService.getCurrentRollbackInfo(type);
			// sortList is fetched once here and reused for deletions in the loop below.
			long size = sortList.getSize();
			if (size == 0) {
				return;
			}
			// 一次处理100条
			if (size > 100) {
				size = 100;
			}
			List<JSONObject> rollbackList = rollbackService.getListData(sortList.getRange(0, (int) size), Boolean.FALSE);
			Map<JSONObject, JSONObject> orderId2OrderObjMap = OrderAccountRollbackHelper.getOrderId2OrderObjMapByRollbackList(rollbackList);
			String curTime = String.valueOf(System.currentTimeMillis());
			for (Map.Entry<JSONObject, JSONObject> entry : orderId2OrderObjMap.entrySet()) {
				JSONObject jRollback = entry.getKey();
				JSONObject jOrder = entry.getValue();
				// A continue inside the try still runs the finally block, so this flag decides
				// whether the updated record is written back there.
				boolean needSave = Boolean.TRUE;
				try {
					//已回退的从当前队列中删除
					if (rollbackService.checkRollbackResult(jRollback)) {
						rollbackService.delObjFromList(sortList, jRollback, type);
						needSave = Boolean.FALSE;
						continue;
					}
					// A stored count of 3 becomes 4, which fails the record with "尝试次数超过3".
					int tryTimes = jRollback.optInt("tryTimes") + 1;
					jRollback.put("tryTimes", tryTimes);
					if (tryTimes > 3) {
						jRollback.put("checkFailureInfo", "尝试次数超过" + (tryTimes - 1));
						rollbackService.add2DoneFailureAndDelFromCurList(jRollback, type);
						continue;
					}
					if (jOrder == null) {
						jRollback.put("checkFailureInfo", "找不到对应的订单信息。");
						rollbackService.add2CheckFailureAndDelFromCurList(jRollback, type);
						continue;
					}
					//确保订单中积分退款额不大于积分支付额
					JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
					// Remaining refundable points. If the order paid 500 and 200 were refunded,
					// this is 300, so a record asking for 400 goes to check failure.
					long orderIntegralPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.integralPayPrice)
							- OrderPriceUtil.getPriceLongValue(jPriceInfo, OrderPriceKey.integralRefundPrice);
					// A zero or negative amount passes the check below, makes rollbackIntegral
					// return false, and leaves needSave true, so the record is retried until the
					// tryTimes limit.
					long rollbackPrice = rollbackService.getNeedRollbackPrice(jRollback);
					if (orderIntegralPrice < rollbackPrice) {
						jRollback.put("checkFailureInfo", "订单需回退的积分额为：" + orderIntegralPrice + "，回退对象需回退的积分额为：" + rollbackPrice);
						rollbackService.add2CheckFailureAndDelFromCurList(jRollback, type);
						continue;
					}
					// On false, needSave stays true, so the raised tryTimes is saved for a later
					// attempt.
					if (rollbackIntegral(jOrder, "异步回退用户已使用的积分，订单号为：" + OrderUtil.getOrderAliasCode(jOrder), curTime, rollbackPrice)) {
						rollbackService.saveRollbackResult(jRollback, curTime, rollbackPrice);
						rollbackService.delObjFromList(sortList, jRollback, type);
						needSave = Boolean.FALSE;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (needSave) {
						rollbackService.saveRollbackInfo(jRollback.optString("id"), jRollback);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			log.error(ex);
		} finally {
			synchronized (LOCK_KEY) {
				isRunning = false;
			}
		}
	}

	/**
	 * Returns true only when the user credit succeeded. The order update after the credit can
	 * still throw, and then true is still returned and logged as success. For amounts of zero or
	 * less nothing is done and no log is written.
	 */
	private static boolean rollbackIntegral(JSONObject jOrder,
			String rollbackReason, String rollBackTime, long rollbackPrice)
			throws Exception {
		String errMsg = null;
		String sIntegralPayPrice = "0";
		String orderId = OrderUtil.getOrderId(jOrder);
		boolean result = Boolean.FALSE;
		try {
			if (rollbackPrice > 0L) {
				sIntegralPayPrice = PriceUtil.getMoneyValue(rollbackPrice);
				result = OrderCardHelper.addUserIntegral(jOrder, rollbackPrice,
						"u_0", rollbackReason);
				if (result) {
					// 累加订单的积分退款额：加到此刻存着的订单上（在订单锁内读取），本轮开始后的保存（同一订单的预存款回退）不丢
					IsoneOrderEngine.orderService.getLocker().Lock(orderId);
					try {
						jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
						JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
						long integralRefundPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,
								OrderPriceKey.integralRefundPrice);
						// If the stored refund total is 200 and 300 is rolled back now, the order
						// is saved with 500.
						OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.integralRefundPrice, 
								rollbackPrice+integralRefundPrice);
						IsoneOrderEngine.orderService.updateOrder(orderId,jOrder,
								"u_0");
					} finally {
						IsoneOrderEngine.orderService.getLocker().Unlock(orderId);
					}
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Stack text of the failure, put into the OLT120 log message.
			errMsg = ExceptionUtil.getStackMsg(ex);
		} finally {
			// Logging happens in finally, so both thrown failures and successful credits for
			// positive amounts are recorded on the order.
			if (rollbackPrice > 0L) {
				if (StringUtils.isBlank(LOCAL_IP)) {
					LOCAL_IP = OrderHelper.getLocalIP();
				}

				JSONObject jUpdateLog = new JSONObject();
				jUpdateLog.put("ip", LOCAL_IP);
				jUpdateLog.put("userId", "u_0");
				jUpdateLog.put("realName", "系统平台");
				jUpdateLog.put("updateMid", "head_merchant");
				jUpdateLog.put("updateMerName", "系统平台");
				jUpdateLog.put("time", rollBackTime);
				jUpdateLog.put("description", "异步回退用户已使用的积分。");
				jUpdateLog.put("oldValue", "");
				if (!result) {
					jUpdateLog.put("newValue", "异步回退用户已使用的积分失败，原因："
							+ errMsg);
					IsoneOrderEngine.orderLogService.addLog(orderId,
							OrderLogType.OLT120, jUpdateLog);
				} else { // 回退成功
					jUpdateLog.put("newValue", "异步回退用户已使用的积分成功，积分额为："
							+ sIntegralPayPrice);
					IsoneOrderEngine.orderLogService.addLog(orderId,
							OrderLogType.OLT118, jUpdateLog);
				}
			}
		}
		return result;

	}
}

/*
 * Works through pending rollback records of type integralForUp in batches of at most 100 per run,
 * pairs each with its order and credits the owed points back to the user. A static isRunning flag,
 * guarded by synchronizing on LOCK_KEY, makes an overlapping call in the same JVM return at once,
 * and the outer finally clears it. Each record is removed if already rolled back, dropped after
 * too many attempts, sent to check failure when its order or amount is unusable, or passed to
 * rollbackIntegral. On success the result is saved and the record deleted; otherwise the record is
 * saved back with its new tryTimes.
 */
package net.taltevan.isone.modules.order.process;

import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderAccountRollbackHelper;
import net.taltevan.isone.modules.order.OrderCardHelper;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderAccountRollbackType;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.orderaccountrollback.IOrderAccountMoneyRollback;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.pigeon.list.ISortList;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 后台修改订单时，异步回退订单已支付的积分。
 */
public class OrderRollbackIntegralForUpProcess {

	/**
	 * Filled lazily by rollbackIntegral the first time a log entry is written, then reused by
	 * later calls.
	 */
	public static String LOCAL_IP = null;

	public static final OrderAccountRollbackType type = OrderAccountRollbackType.integralForUp;

	public static boolean isRunning = false;
	public static final String LOCK_KEY = "OrderRollbackIntegralForUpProcess";
	private static Log log = LogFactory
			.getLog(OrderRollbackIntegralForUpProcess.class);

	/**
	 * The args parameter is not read.
	 */
	public static void run(String[] args) throws Exception {

		// 强制检查,单个JVM
		synchronized (LOCK_KEY) {
			if (isRunning) {
				return;
			}
			isRunning = true;
		}

		try {
			IOrderAccountMoneyRollback rollbackService = IsoneOrderEngine.rollbackMoneyService;
			ISortList sortList = rollbackService.getCurrentRollbackInfo(type);
			if (sortList == null)
				return;

			long size = sortList.getSize();
			if (size == 0)
				return;

			// With 250 pending records, only the first 100 are handled now and the other 150 wait
			// for later runs.
			if (size > 100) // 一次处理100条
				size = 100;
			List<SortListObject> sortListObjectList = sortList.getRange(0,
					(int) size);
			List<JSONObject> rollbackList = rollbackService.getListData(
					sortListObjectList, Boolean.FALSE);

			Map<JSONObject, JSONObject> orderId2OrderObjMap = OrderAccountRollbackHelper
					.getOrderId2OrderObjMapByRollbackList(rollbackList);
			// One timestamp per batch, used as both the rollback time and the log time of every
			// record in it.
			String curTime = String.valueOf(System.currentTimeMillis());
			JSONObject jRollback = null;
			JSONObject jOrder = null;
			long rollbackPrice = 0;
			int tryTimes = 0;
			boolean needSave = Boolean.TRUE;
			for (Map.Entry<JSONObject, JSONObject> entry : orderId2OrderObjMap
					.entrySet()) {
				// A continue inside the try still runs the finally block, so this flag decides
				// whether the record is written back there.
				needSave = Boolean.TRUE;
				try {
					jRollback = entry.getKey();
					jOrder = entry.getValue();

					// 1。查看是否已回退，如果已回退，从列表中删除后跳过。
					if (rollbackService.checkRollbackResult(jRollback)) {
						rollbackService.delObjFromList(
								rollbackService.getCurrentRollbackInfo(type),
								jRollback, type);
						needSave = Boolean.FALSE;
						continue;
					} else {
						// 2。未回退，而且尝试次数大于3次，记录失败，跳过。
						tryTimes = jRollback.optInt("tryTimes");
						// A stored count of 3 becomes 4, which exceeds 3, so the record is failed
						// with the text "尝试次数超过3".
						tryTimes++;
						jRollback.put("tryTimes", tryTimes);

						if (tryTimes > 3) { // 连续3次失败后不再尝试
							jRollback.put("checkFailureInfo", "尝试次数超过"
									+ (tryTimes - 1));
							rollbackService.add2DoneFailureAndDelFromCurList(
									jRollback, type);
							continue;
						}

						// needSave stays true on this and the tryTimes path, so the record is also
						// saved with its updated fields in the finally block.
						if (jOrder == null) {
							jRollback.put("checkFailureInfo", "找不到对应的订单信息。");
							rollbackService.add2CheckFailureAndDelFromCurList(
									jRollback, type);
							continue;
						}

						rollbackPrice = rollbackService
								.getNeedRollbackPrice(jRollback);
						if (rollbackPrice > 0) {
							boolean result = rollbackIntegral(
									jOrder,
									"异步回退用户修改订单时已支付的积分，订单号为："
											+ OrderUtil.getOrderAliasCode(jOrder),
									curTime, rollbackPrice);
							// On false, needSave stays true, so the raised tryTimes is saved and
							// the record is retried on a later run.
							if (result) {
								rollbackService
										.saveRollbackResult(jRollback,
												curTime,
												rollbackPrice);
								rollbackService
										.delObjFromList(
												rollbackService
														.getCurrentRollbackInfo(type),
												jRollback, type);
								needSave = Boolean.FALSE;
							}
						} else if (rollbackPrice < 0L) {
							jRollback.put("checkFailureInfo", "待回退的积分额小于零。");
							rollbackService.add2CheckFailureAndDelFromCurList(
									jRollback, type);
						} else {
							jRollback.put("checkFailureInfo", "待回退的积分额等于零。");
							rollbackService.add2CheckFailureAndDelFromCurList(
									jRollback, type);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {

					try {
						// jRollback is reassigned on every entry, so this saves the record handled
						// in this iteration.
						if (needSave) {
							rollbackService.saveRollbackInfo(
									jRollback.optString("id"), jRollback);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		} finally {
			try {
				synchronized (LOCK_KEY) {
					isRunning = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true only if OrderCardHelper.addUserIntegral reported success. For an amount of zero
	 * or less it does nothing, writes no log and returns false. Exceptions from the credit call
	 * are caught and their stack text goes into the failure log.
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
				// Formatted amount used only in the success log text.
				sIntegralPayPrice = PriceUtil.getMoneyValue(rollbackPrice);
				result = OrderCardHelper.addUserIntegral(jOrder, rollbackPrice,
						"u_0", rollbackReason);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			errMsg = ExceptionUtil.getStackMsg(ex);
		} finally {
			// A log entry is written whether the credit succeeded or threw, so every positive
			// attempt leaves a trace on the order.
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
				jUpdateLog.put("description", "异步回退后台修改订单已使用的积分。");
				jUpdateLog.put("oldValue", "");
				// Failures are logged as OLT120 with the captured error text, which is null when
				// addUserIntegral returned false without throwing.
				if (!result) {
					jUpdateLog.put("newValue", "异步回退后台修改订单已使用的积分失败，原因："
							+ errMsg);
					IsoneOrderEngine.orderLogService.addLog(orderId,
							OrderLogType.OLT120, jUpdateLog);
				} else { // 回退成功
					jUpdateLog.put("newValue", "异步回退后台修改订单已使用的积分成功，积分额为："
							+ sIntegralPayPrice);
					IsoneOrderEngine.orderLogService.addLog(orderId,
							OrderLogType.OLT118, jUpdateLog);
				}
			}
		}
		return result;

	}
}

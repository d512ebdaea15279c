package net.taltevan.isone.modules.order.process;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderCardHelper;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderAccountRollbackType;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * 异步回退用户已使用的积分。
 */
public class OrderRollbackIntegralProcess {

	public static String LOCAL_IP = null;

	public static boolean isRunning = false;

	public static final OrderAccountRollbackType type = OrderAccountRollbackType.integral;

	public static final String LOCK_KEY = "OrderRollbackIntegralProcess";

	private static Log log = LogFactory
			.getLog(OrderRollbackIntegralProcess.class);

	public static void run(String[] args) throws Exception {
	}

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
				// The refund total grows only after the points were added. For example, a stored
				// 500 plus a rollback of 200 gives 700.
				if (result) {
					// 累加订单的积分退款额
					JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
					long integralRefundPrice = OrderPriceUtil.getPriceLongValue(jPriceInfo,
							OrderPriceKey.integralRefundPrice);
					OrderPriceUtil.setPriceLongValue(jPriceInfo, OrderPriceKey.integralRefundPrice, 
							rollbackPrice+integralRefundPrice);
					// If this update throws, result is already true, so the finally block still
					// writes the OLT118 success log.
					IsoneOrderEngine.orderService.updateOrder(orderId,jOrder,
							"u_0");
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			errMsg = ExceptionUtil.getStackMsg(ex);
		} finally {
			if (rollbackPrice > 0L) {
				// The local IP is looked up once and cached in the static field.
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
				// A failure log is written only for positive amounts; errMsg holds the stack
				// message of any caught exception.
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

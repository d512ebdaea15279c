/*
 * Sells cards for a paid order through the CUL sale client and records the returned card numbers
 * in the order log. addTaskQueue creates a task that holds only the order id and submits it to the
 * slow task runner, which later calls exec. exec reloads the order, checks its pay state, and
 * builds one request from the delivery mobile, the first pay record and the items. It then sends
 * the request and writes a card log entry. Every failure path, including any exception, ends in an
 * error log on the order and not in an exception to the runner.
 */
package net.taltevan.isone.modules.culcommerce.task;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.culcommerce.sellcard.CULConfig;
import net.taltevan.isone.modules.culcommerce.sellcard.CULSaleClient;
import net.taltevan.isone.modules.jobs.ITask;
import net.taltevan.isone.modules.jobs.IsoneJobsEngine;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderPriceUtil;
import net.taltevan.isone.modules.order.OrderUpdateLogHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.bean.OrderPriceKey;
import net.taltevan.isone.modules.order.bean.OrderState;
import net.taltevan.isone.modules.user.UserUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CULSaleCardTask implements ITask {

	/**
	 * This is the task's only state: init sets it from the params string and getParams returns it
	 * unchanged.
	 */
	private String orderId;

	@Override
	public void init(String params) throws Exception {
		orderId = params;
	}

	@Override
	public String getParams() throws Exception {
		return orderId;
	}

	/**
	 * Blank ids are dropped without any log. The task is initialised before submission so exec has
	 * its order id, and the success note is written through addErrorLog under the system user id.
	 */
	public static void addTaskQueue(String orderId) throws Exception {
		if (StringUtils.isBlank(orderId)) return;
		CULSaleCardTask task = new CULSaleCardTask();
		task.init(orderId);
		IsoneJobsEngine.slowTaskRunner.submit(task, 0L);
		OrderUpdateLogHelper
				.addErrorLog(orderId, "u_sys", "订单加入到售卖卡任务成功");
	}

	@Override
	public void exec() throws Exception {

		// Every log this task writes uses this fixed system user id, which is also used below to
		// look up the real name for the card log.
		String userId = "u_sys";

		try {
			// 查询订单是否存在
			JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
			if (jOrder == null) {
				String logDesc = "执行售卖卡失败，失败原因：orderId为【" + orderId
						+ "】的订单不存在";
				OrderUpdateLogHelper.addErrorLog(orderId, userId, logDesc);
				return;
			}
			// 查询订单的状态
			JSONObject states = OrderUtil.getStates(jOrder);
			OrderState payState = OrderUtil.getPayStateValue(states);
			// Only pay state p201, which the failure text calls paid, continues. Any other state,
			// including a null result, stops the task with an error log.
			if (!OrderState.p201.equals(payState)) {
				String logDesc = "执行售卖卡失败，失败原因：当前订单不是已支付状态";
				OrderUpdateLogHelper.addErrorLog(orderId, userId, logDesc);
				return;
			}
			// 订单编号
			String aliasCode = OrderUtil.getOrderAliasCode(jOrder);
			// 手机号码
			JSONObject jDeliveryInfo = OrderUtil.getDeliveryInfo(jOrder);
			String mobile = jDeliveryInfo.optString("mobile");
			JSONArray jPayRecArray = OrderUtil.getPayRecArrayInfo(jOrder);
			// Only the first pay record is read, and its payInterfaceId picks the buy channel.
			JSONObject jPayRec = jPayRecArray.optJSONObject(0);
			String payInterfaceId = jPayRec.optString("payInterfaceId");
			String buyChannel = getBuyChannel(payInterfaceId);

			// 卡数量
			long totalAmount = 0;
			StringBuffer productInfoBuffer = new StringBuffer();

			JSONArray jItems = OrderUtil.getItems(jOrder);
			for (int i = 0; i < jItems.length(); i++) {
				JSONObject jItem = jItems.optJSONObject(i);
				// 数量
				long amount = OrderItemUtil.getItemAmount(jItem);
				JSONObject jItemPriceInfo = OrderItemUtil.getItemPriceInfo(jItem);
				String sealSkuId = OrderItemUtil.getRealSkuId(jItem);
				StringBuffer infoBuffer = new StringBuffer();

				infoBuffer.append(sealSkuId).append("-");
				infoBuffer.append(amount).append("-");
				infoBuffer.append(jItemPriceInfo
						.optString("fUnitPrice")).append("-");
				// The mobile is written once per unit of the item.
				for (int j = 0; j < amount; j++) {
					infoBuffer.append(mobile).append("-");
				}

				// This drops the item entry's trailing dash and appends an underscore, and the
				// substring after the loop removes the last underscore. Example: items S1 x2 at
				// 10.00 and S2 x1 at 5.00 with mobile M give S1-2-10.00-M-M_S2-1-5.00-M and a card
				// count of 3.
				productInfoBuffer.append(infoBuffer.substring(0,
						infoBuffer.length() - 1));
				productInfoBuffer.append("_");
				totalAmount += amount;
			}

			String productInfo = productInfoBuffer.substring(0,
					productInfoBuffer.length() - 1);

			JSONObject jPriceInfo = OrderUtil.getPriceInfo(jOrder);
			// Both the total amount and the total pay amount are sent as this one formatted order
			// pay price, not as a sum of item prices.
			String totalOrderPayPrice = OrderPriceUtil.getPriceFormatValue(
					jPriceInfo, OrderPriceKey.totalOrderPayPrice);

			CULConfig culConfig = new CULConfig();
			culConfig.setBillNo(aliasCode);
			culConfig.setBuyerMobile(mobile);
			culConfig.setCardNum(Long.toString(totalAmount));
			culConfig.setProductInfo(productInfo);
			culConfig.setTotalAmount(totalOrderPayPrice);
			culConfig.setTotalPayAmount(totalOrderPayPrice);
			culConfig.setBuyChannel(buyChannel);

			JSONObject jResult = CULSaleClient.doSendGet(culConfig);
			// Only a status of "0" counts as success. Any other value, or a missing status (read
			// as an empty string), logs the whole response and stops.
			if (!StringUtils.equals("0",
					jResult.optString("status"))) {
				String logDesc = "调用售卖卡接口失败，失败原因：" + jResult.toString();
				OrderUpdateLogHelper.addErrorLog(orderId, userId, logDesc);
				return;
			}

			StringBuffer cardInfoBuffer = new StringBuffer();
			JSONObject jPrepayCardTransBean = jResult
					.optJSONObject("prepayCardTransBean");
			JSONArray jCardTransInfoArray = jPrepayCardTransBean
					.optJSONArray("cardTransInfoArray");
			// Card numbers are joined with dashes, and the trailing dash is cut when the
			// description is built.
			for (int k = 0; k < jCardTransInfoArray.length(); k++) {
				JSONObject jCardTransInfo = jCardTransInfoArray.optJSONObject(k);
				cardInfoBuffer.append(jCardTransInfo.optString("cardNo")).append("-");
			}

			JSONObject jLog = new JSONObject();

			jLog.put("ip", "系统IP");

			jLog.put("userId", userId);
			JSONObject jUser = IsoneModulesEngine.userService.getUser(userId);
			String realName = UserUtil.getRealName(jUser);
			jLog.put("realName", realName);

			jLog.put("time", String.valueOf(System.currentTimeMillis()));

			jLog.put("oldValue", "");
			jLog.put("oldValueId", "");
			jLog.put("newValue", "");
			jLog.put("newValueId", "");

			jLog.put("description", "卡号为:"
					+ cardInfoBuffer.substring(0, cardInfoBuffer.length() - 1));
			IsoneOrderEngine.orderLogService.addLog(orderId,
					OrderLogType.OLT117, jLog);
		} catch (Exception e) {
			// The exception is printed and its stack message goes into the order error log, so
			// exec returns normally.
			e.printStackTrace();
			String logDesc = "调用售卖卡接口异常，异常原因：" + ExceptionUtil.getStackMsg(e);
			OrderUpdateLogHelper.addErrorLog(orderId, userId, logDesc);
		}
	}

	/**
	 * Maps a pay interface id to the channel code sent to the sale client. A null or unmapped id
	 * matches no branch and gives an empty string.
	 */
	public String getBuyChannel(String payInterfaceId) {
		String buyChannel = "";
		// 支付宝接口
		if (StringUtils.equals("payi_100", payInterfaceId)) {
			buyChannel = "PC_ALIPAY";
		} else if (StringUtils.equals("payi_120", payInterfaceId)) {
			buyChannel = "APP_ALIPAY";
		}
		// 银联支付接口
		else if (StringUtils.equals("payi_6", payInterfaceId)) {
			buyChannel = "PC_UNIONPAY";
		} else if (StringUtils.equals("payi_121", payInterfaceId)) {
			buyChannel = "APP_UNIONPAY";
		}
		// 网银支付接口
		else if (StringUtils.equals("payi_110", payInterfaceId)) {
			buyChannel = "PC_CEBBANK";
		} else if (StringUtils.equals("payi_105", payInterfaceId)) {
			buyChannel = "PC_CMCC";
		}
		// 天翼支付接口
		else if (StringUtils.equals("payi_123", payInterfaceId)) {
			buyChannel = "PC_BESTPAY";
		}
		// 建设银行支付接口
		else if (StringUtils.equals("payi_104", payInterfaceId)) {
			buyChannel = "PC_CCBBANK";
		}
		return buyChannel;
	}
}

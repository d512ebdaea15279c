/*
 * Locks stock for an order's lines through the interaction module and flags the order as having
 * reduced inventory. onEvent builds the lock request with OrderAddHelper, then calls lockLedger,
 * which returns the out-of-stock lines. A non-empty result is turned into a shortage message,
 * placed in ctx and rethrown with a "300 " prefix, so the caller sees the failure. The finally
 * block logs success (OLT119) or failure (OLT120) either way.
 */
package net.taltevan.isone.modules.order.ordereventbus.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.IsoneInteractionEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.interaction.bean.LockLedgerResult;
import net.taltevan.isone.modules.order.ExceptionUtil;
import net.taltevan.isone.modules.order.OrderAddHelper;
import net.taltevan.isone.modules.order.OrderHelper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderLogType;
import net.taltevan.isone.modules.order.ordereventbus.EventHandler;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;
import net.taltevan.pigeon.saas.SaasPigeonEngine;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderReduceSkuInventoryEvent implements EventHandler {

	private String eventName;

	private String condition;

	/**
	 * Fills in product names on shortage results by matching productId against every order item.
	 * If several items share a productId, the last match in key order wins, and a result with no
	 * match keeps its name unchanged.
	 */
	private void getProductNames(List<LockLedgerResult> results,
			JSONObject jOrder) {
		JSONObject jItems = jOrder.optJSONObject("items");
		for (LockLedgerResult ledger : results) {
			String[] keyNames = JSONObject.getNames(jItems);

			for (String keyName : keyNames) {
				JSONObject jItem = jItems.optJSONObject(keyName);
				String skuId = jItem.optString("skuId");
				String productId = jItem.optString("productId");

				if (StringUtils.equals(productId, ledger.getProductId())) {
					ledger.setProductName(jItem.optString("name"));
				}

			}

		}

	}

	@Override
	public int onEvent(String eventName, Map ctx) throws Exception {
		String orderId = (String) ctx.get("order_id");
		String userId = (String) ctx.get("order_update_userId");
		String realName = (String) ctx.get("order_update_userName");
		String time = (String) ctx.get("order_update_time");
		String ip = (String) ctx.get("order_update_ip");

		Object jObject = ctx.get("order_object");
		if (jObject == null) {
			throw new Exception("订单对象为空。");
		}

		JSONObject jOrder = (JSONObject) jObject;

		if (!OrderRuleHelper.isMatch(jOrder, condition)) {
			return 1;
		}

		String errMsg = null;
		// Set to true only after lockLedger reports no shortages; the finally block uses it to
		// pick the log type.
		boolean lockSkuInv = Boolean.FALSE;
		try {

			String merId = OrderUtil.getSellerId(jOrder);
			// 获取merchant的配置（是否work with ERP）
			boolean workWithERP = OrderHelper.checkWorkWithERP(merId);

			JSONArray jBuySkuInfoArray = OrderAddHelper
					.buildOrderReduceInventoryInfo(jOrder);

			// An empty lock request is treated as an error, before any lock call is made.
			if (jBuySkuInfoArray.length() == 0) {
				throw new Exception("订单商品行信息出现空信息。");
			}

			// 调用interaction模块接口锁定库存，返回缺货的商品列表
			List<LockLedgerResult> results = null;
			try {

				results = IsoneInteractionEngine.interactionService.lockLedger(
						jBuySkuInfoArray, OrderUtil.getBuyerId(jOrder), time,
						merId, OrderUtil.getOrderAliasCode(jOrder), jOrder);
				if (results.size() > 0) {

					this.getProductNames(results, jOrder);

					List<String> products = new ArrayList<String>();
					for (LockLedgerResult ledger : results) {
						products.add(ledger.getProductName() + "(编码："
								+ ledger.getRealSkuId() + ")");
					}

					// The shortage text is stored in ctx under "lock_ledger_result" for whoever
					// fired the event, then thrown so the lock counts as failed.
					ctx.put("lock_ledger_result", "以下商品缺货："
							+ StringUtils.join(products, ','));
					throw new Exception("以下商品缺货："
							+ StringUtils.join(products, ','));
				}
				lockSkuInv = Boolean.TRUE;

			} catch (Exception e) {
				e.printStackTrace();
				errMsg = ExceptionUtil.getStackMsg(e);
				// Every lock failure, shortages included, leaves this handler as an exception
				// whose message starts with "300 ".
				throw new Exception("300 " + e.getMessage());
			}

			// 标记订单已扣减库存及是否通过ERP扣减
			jOrder.put("reduceSkuInvWithERP", workWithERP);
			jOrder.put("reduceSkuInventory", true);
		} finally {
			JSONObject jUpdateLog = new JSONObject();
			jUpdateLog.put("ip", ip);
			jUpdateLog.put("userId", userId);
			jUpdateLog.put("realName", realName);
			jUpdateLog.put("updateMid", "head_merchant");
			jUpdateLog.put("updateMerName", "系统平台");
			jUpdateLog.put("time", time);
			jUpdateLog.put("description", "下单扣减商品库存。");
			jUpdateLog.put("oldValue", "");

			if (!lockSkuInv) {
				jUpdateLog.put("newValue", "下单扣减商品库存失败，原因：" + errMsg);
				IsoneOrderEngine.orderLogService.addLog(orderId,
						OrderLogType.OLT120, jUpdateLog);
			} else {
				jUpdateLog.put("newValue", "下单扣减商品库存成功。");
				IsoneOrderEngine.orderLogService.addLog(orderId,
						OrderLogType.OLT119, jUpdateLog);
			}
		}

		return 1;
	}

	/**
	 * Returns the current merchant id only when the pigeon engine is a SaasPigeonEngine, and
	 * returns null otherwise.
	 */
	private static String getMerId() {
		// 获取商家ID
		String merId = null;
		if (StaticPigeonEngine.pigeon instanceof SaasPigeonEngine) {
			SaasPigeonEngine spe = (SaasPigeonEngine) StaticPigeonEngine.pigeon;
			merId = spe.getCurrentMerchantId();
		}
		return merId;
	}

	@Override
	public String getEventName() {
		return this.eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

}

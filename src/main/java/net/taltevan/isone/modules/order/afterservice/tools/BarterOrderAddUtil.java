/*
 * Creates an exchange after-sale order from a request JSON and the original order it refers to.
 * addBarterOrder checks the creator, products, delivery, duty, reason and order in turn, returning
 * an error message at the first failure before anything is stored. It then builds the exchange
 * order, converting money fields ×100 (to fen). setReturnProductItems moves the requested
 * quantities from the order's items into the exchange order, and setBarterNewProducts turns the
 * replacement products into an array. The exchange order is stored first; only then is the order's
 * selectable quantity recalculated and the order saved.
 */
package net.taltevan.isone.modules.order.afterservice.tools;

import java.util.Iterator;

import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderItemHelper;
import net.taltevan.isone.modules.order.OrderItemUtil;
import net.taltevan.isone.modules.order.OrderRefInfoUtils;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.afterservice.bean.AfterSaleState;
import net.taltevan.isone.modules.price.PriceUtil;
import net.taltevan.isone.modules.user.UserUtil;
import net.taltevan.isone.open.tools.MessageHelper;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BarterOrderAddUtil {
	/**
	 * 添加换货单
	 * 
	 * @throws Exception
	 */
	public static JSONObject addBarterOrder(String createUserId,
			JSONObject jBarterOrderInfo, JSONObject jConfig) throws Exception {
		// A null user lookup fails with code 100; the user found here also supplies createUserName
		// later.
		JSONObject jUser = IsoneModulesEngine.userService.getUser(createUserId);
		if (jUser == null) {
			return MessageHelper.getMessage("100", "userId为【" + createUserId
					+ "】的创建人不存在");
		}
		// 换货商品信息判断
		JSONObject jReturnProducts = getReturnProducts(jBarterOrderInfo);
		// A null result covers a missing, blank or unparseable products string, because
		// getReturnProducts swallows parse errors; an empty object {} is rejected too.
		if (jReturnProducts == null || jReturnProducts.length() == 0) {
			return MessageHelper.getMessage("101", "退货商品为空");
		}
		boolean isNeedCheckBarterProducts = jConfig
				.optBoolean("isNeedCheckBarterProducts");
		JSONObject jBarterProducts = getBarterNewProducts(jBarterOrderInfo);
		// Replacement products are required only when the config flag is set, and only null is
		// rejected, so an empty {} still passes.
		if (isNeedCheckBarterProducts && jBarterProducts == null) {
			return MessageHelper.getMessage("102", "换货新商品为空");
		}
		// 配送信息判断
		JSONObject jDeliveryInfo = jBarterOrderInfo.optJSONObject("deliveryInfo");
		if (jDeliveryInfo == null) {
			return MessageHelper.getMessage("103", "配送信息为空");
		}
		JSONObject jDuty = jBarterOrderInfo.optJSONObject("duty");
		if (jDuty == null) {
			return MessageHelper.getMessage("104", "责任归属为空");
		}
		JSONObject jReason = jBarterOrderInfo.optJSONObject("reason");
		if (jReason == null) {
			return MessageHelper.getMessage("105", "退货原因为空");
		}
		// inStore and outStore sit inside deliveryInfo and are both required, because their fee
		// fields are rewritten below.
		JSONObject jInStore = jDeliveryInfo.optJSONObject("inStore");
		if (jInStore == null) {
			return MessageHelper.getMessage("106", "退货配送信息为空");
		}
		JSONObject jOutStore = jDeliveryInfo.optJSONObject("outStore");
		if (jOutStore == null) {
			return MessageHelper.getMessage("107", "换货配送信息为空");
		}
		// 取对应的订单信息
		String orderId = jBarterOrderInfo.optString("orderId");
		if (StringUtils.isBlank(orderId)) {
			return MessageHelper.getMessage("109", "对应的订单ID为空");
		}
		JSONObject jOrder = IsoneOrderEngine.orderService.getOrder(orderId);
		if (jOrder == null) {
			return MessageHelper.getMessage("110", "对应的订单不存在");
		}
		// Fails with code 120 when OrderUtil.isCanApplyAfterService reports nothing left to apply
		// for.
		if (!OrderUtil.isCanApplyAfterService(jOrder)) {
			return MessageHelper.getMessage("120", "当前订单没有可申请换货的商品");
		}
		String orderAliasCode = OrderUtil.getOrderAliasCode(jOrder);
		String moneyTypeId = OrderUtil.getMoneyTypeId(jOrder);
		String moneyTypeName = OrderUtil.getMoneyTypeName(jOrder);
		String orderOrderType = OrderUtil.getOrderType(jOrder).name();
		String merchantId = OrderUtil.getSellerId(jOrder);
		String buyerUserId = OrderUtil.getBuyerId(jOrder);
		String remark = jBarterOrderInfo.optString("remark");//备注
		String cusRemark = jBarterOrderInfo.optString("cusRemark");
		// 退货原因信息
		JSONObject jOrderInfo = new JSONObject();
		jOrderInfo.put("duty", jDuty);// 责任方
		jOrderInfo.put("reason", jReason);// 退货原因
		// 状态
		JSONObject jStates = new JSONObject();
		// When the config requires approval the state is state_0, otherwise state_1; the enum name
		// and its description are stored together under approveState.
		boolean isNeedApprove = jConfig.optBoolean("isNeedApprove");
		JSONObject jApproveState = new JSONObject();
		jApproveState.put("state",
				isNeedApprove ? AfterSaleState.state_0.name()
						: AfterSaleState.state_1.name());// 审核状态
		jApproveState.put("stateName",
				isNeedApprove ? AfterSaleState.state_0.getDesc()
						: AfterSaleState.state_1.getDesc());// 审核状态名称
		jStates.put("approveState", jApproveState);// 审核状态信息

		// The type is stored on the exchange order and passed to addOrder. setBarterNewProducts
		// also reads it back from the order to generate item ids, so it must be put on the order
		// before that call.
		String orderType = "barterProduct";

		// 图片信息
		JSONObject returnReceiptPics = jBarterOrderInfo
				.optJSONObject("returnReceiptPics");
		// A non-empty pictures object is kept and flagged Y. A missing or empty one is replaced by
		// a new object flagged N, so changeProductImgs always carries a flag.
		if (returnReceiptPics != null && returnReceiptPics.length() > 0) {
			returnReceiptPics.put("flag", "Y");// 有图片
		} else {
			returnReceiptPics = new JSONObject();
			returnReceiptPics.put("flag", "N");// 无图片
		}

		// Fees arrive as yuan strings and are multiplied by 100 into fen, e.g. 12.5 becomes 1250.
		String inStoreDelPrice = jInStore.optString("inStorePrice");// 入库配送费
		String outStoreDelPrice = jOutStore.optString("outStorePrice");// 出库配送费
		// inStore and outStore are changed in place, so the caller's request object also ends up
		// holding the converted fees.
		jInStore.put("inStorePrice", PriceUtil.mulString(inStoreDelPrice, "100"));
		jOutStore.put("outStorePrice", PriceUtil.mulString(outStoreDelPrice, "100"));

		JSONObject jReturnDeliveryInfo = new JSONObject();
		jReturnDeliveryInfo.put("inStore", jInStore);
		jReturnDeliveryInfo.put("outStore", jOutStore);

		// 准备换货单入库
		JSONObject jBarterOrder = new JSONObject();
		jBarterOrder.put("createUserId", createUserId);
		jBarterOrder.put("createUserName", UserUtil.getRealName(jUser));
		jBarterOrder.put("orderId", orderId);
		jBarterOrder.put("orderAliasCode", orderAliasCode);
		jBarterOrder.put("orderOrderType", orderOrderType);
		jBarterOrder.put("remark", remark);
		jBarterOrder.put("cusRemark", cusRemark);
		jBarterOrder.put("moneyTypeId", moneyTypeId);
		jBarterOrder.put("moneyTypeName", moneyTypeName);
		jBarterOrder.put("merchantId", merchantId);
		jBarterOrder.put("orderType", orderType);
		jBarterOrder.put("afterSource", "order");
		jBarterOrder.put("changeProductImgs", returnReceiptPics);// 图片
		jBarterOrder.put("orderInfo", jOrderInfo);// 补充信息
		jBarterOrder.put("returnDeliveryInfo", jReturnDeliveryInfo);// 退换货配送信息
		jBarterOrder.put("states", jStates);// 审核状态信息
		// 设置买方信息
		OrderUtil.setBuyerInfo(jBarterOrder, OrderUtil.getBuyerInfo(jOrder),
				createUserId);
		// 设置卖方信息
		OrderUtil.setSellerInfo(jBarterOrder, OrderUtil.getSellerInfo(jOrder),
				createUserId);
		// 设置支付信息
		OrderUtil.setPayRecsInfo(jBarterOrder, OrderUtil.getPayRecsInfo(jOrder));
		// 设置配送信息
		OrderUtil.setDeliveryInfo(jBarterOrder,
				OrderUtil.getDeliveryInfo(jOrder), createUserId);
		// 处理换货单商品信息
		setReturnProductItems(jReturnProducts, jBarterOrder, jOrder);
		// 换货的新商品信息
		setBarterNewProducts(jBarterOrder, jBarterOrderInfo);
		// 判断是否有可用商品，如果没有则不充许添加
		JSONObject jReturnItems = jBarterOrder.optJSONObject("items");
		// items holds only order items whose ids appear in products; if none match, the request
		// fails with 131. On this path jOrder's items have already been replaced in memory but are
		// never saved.
		if (jReturnItems == null || jReturnItems.length() == 0) {
			return MessageHelper.getMessage("131", "换货商品为空");
		}
		// 入库
		String barterOrderId = IsoneOrderEngine.afterService.addOrder(jBarterOrder, orderId,
				orderType, merchantId, buyerUserId);
		// 重新计算订单的相关数量。可以退货的商品数量
		OrderRefInfoUtils.reCalcOrderChooseAmount(jOrder);
		// 订单入库
		IsoneOrderEngine.orderService.updateOrder(orderId, jOrder, createUserId);
		// Success is code "0" together with the id returned by afterService.addOrder.
		JSONObject jResult = new JSONObject();
		jResult.put("code", "0");
		jResult.put("msg", "添加成功");
		jResult.put("barterOrderId", barterOrderId);
		return jResult;
	}

	/**
	 * 处理换货的新商品信息
	 * 
	 * @throws Exception
	 */
	private static void setBarterNewProducts(JSONObject jBarterOrder,
			JSONObject jBarterOrderInfo) throws Exception {
		// The string is parsed again here, independently of getBarterNewProducts; a blank value
		// leaves the order without newItems.
		String newProduct = jBarterOrderInfo.optString("newProduct");
		if (StringUtils.isNotBlank(newProduct)) {
			JSONObject jNewProduct = new JSONObject(newProduct);
			JSONArray jNewProductItems = new JSONArray();
			// Each key is an item id mapped to that item's object; every item is rewritten in
			// place and then appended to the array.
			Iterator it = jNewProduct.keys();
			while (it.hasNext()) {
				String itemId = (String) it.next();
				JSONObject item = jNewProduct.optJSONObject(itemId);
				// 金额转为分
				item.put("supplyPrice",
						PriceUtil.mulString(item.optString("supplyPrice"),
								"100"));
				item.put("marketPrice",
						PriceUtil.mulString(item.optString("marketPrice"),
								"100"));
				item.put("unitPrice",
						PriceUtil.mulString(item.optString("unitPrice"), "100"));
				item.put("totalPrice",
						PriceUtil.mulString(item.optString("totalPrice"),
								"100"));
				item.put("barterPrice", PriceUtil.mulString(
						item.optString("barterPrice"), "100"));
				item.put("barterTotalPrice", PriceUtil.mulString(
						item.optString("barterTotalPrice"), "100"));
				// 数量转为数值型
				item.put("amount", Integer.valueOf(item.optString("amount")));
				// 属性名称信息
				String inventoryAttrsValue = item
						.optString("inventoryAttrsValue");
				String inputOnlyAttrsValue = item
						.optString("inputOnlyAttrsValue");
				// The input-only values are appended after a "<BR/>" only when they are non-blank,
				// e.g. "Red" and "Engraved" give "Red<BR/>Engraved".
				String attrsValue = inventoryAttrsValue;
				if (StringUtils.isNotBlank(inputOnlyAttrsValue)) {
					attrsValue += "<BR/>" + inputOnlyAttrsValue;
				}
				// A null default is used so that absent attribute objects can be stored as "{}"
				// rather than an empty string.
				String inventoryAttrs = item.optString("inventoryAttrs", null);
				String inputOnlyAttrs = item.optString("inputOnlyAttrs", null);
				item.put("inputOnlyAttrs", inputOnlyAttrs == null ? "{}"
						: inputOnlyAttrs);// 自定义属性
				item.put("inputOnlyAttrsValue", inputOnlyAttrsValue);// 自定义属性值
				item.put("inventoryAttrs", inventoryAttrs == null ? "{}"
						: inventoryAttrs);// 规格属性
				item.put("inventoryAttrsValue", inventoryAttrsValue);// 规格属性值
				item.put("attrsValue", attrsValue);// 属性组合名称

				// 退货商品的属性名称信息
				String oldInventoryAttrsValue = item
						.optString("oldInventoryAttrsValue");
				String oldInputOnlyAttrsValue = item
						.optString("oldInputOnlyAttrsValue");

				// The same joining and "{}" defaulting is applied to the returned product's old
				// attribute fields carried on the replacement item.
				String oldAttrsValue = oldInventoryAttrsValue;
				if (StringUtils.isNotBlank(oldInputOnlyAttrsValue)) {
					oldAttrsValue += "<BR/>" + oldInputOnlyAttrsValue;
				}
				String oldInventoryAttrs = item.optString("oldInventoryAttrs", null);
				String oldInputOnlyAttrs = item.optString("oldInputOnlyAttrs", null);
				item.put("oldInputOnlyAttrs", oldInputOnlyAttrs == null ? "{}"
						: oldInputOnlyAttrs);// 自定义属性
				item.put("oldInputOnlyAttrsValue", oldInputOnlyAttrsValue);// 自定义属性值
				item.put("oldInventoryAttrs", oldInventoryAttrs == null ? "{}"
						: oldInventoryAttrs);// 规格属性
				item.put("oldInventoryAttrsValue", oldInventoryAttrsValue);// 规格属性值
				item.put("oldAttrsValue", oldAttrsValue);// 属性组合名称

				// The new item id is generated by afterService from the exchange order's type and
				// then set on the item through OrderItemUtil.
				String newItemId = IsoneOrderEngine.afterService
						.setNewItemId(jBarterOrder.optString("orderType"));
				OrderItemUtil.setOrderItemId(item, newItemId);
				// Removes any field of the item that is named after its own map key before the
				// item is added to the array.
				item.remove(itemId);
				jNewProductItems.put(item);
			}
			// The keyed input is stored as an array, in key iteration order.
			jBarterOrder.put("newItems", jNewProductItems);
		}
	}

	/**
	 * 处理退货商品，同时更新换货单和订单的商品信息
	 * 
	 * @throws Exception
	 */
	private static void setReturnProductItems(JSONObject jReturnProducts,
			JSONObject jBarterOrder, JSONObject jOrder) throws Exception {
		// Works on a deep copy made through toString and re-parsing; the copy replaces jOrder's
		// items only at the end.
		JSONObject jItems = new JSONObject(OrderUtil.getOrderItems(jOrder)
				.toString());
		Iterator it = jItems.keys();
		JSONObject jReturnItems = new JSONObject();
		while (it.hasNext()) {
			String itemId = (String) it.next();
			// isNull is true for both a missing key and a JSON null, so only order items named in
			// the request are processed.
			if (jReturnProducts.isNull(itemId)) {
				continue;
			}
			JSONObject jItem = jItems.getJSONObject(itemId);
			OrderItemHelper.getItemObject(jItem);
			// jNewItem becomes the exchange order's item, while jItem stays the order's item and
			// is updated below.
			JSONObject jNewItem = new JSONObject(jItem.toString());
			JSONObject jOldProduct = jReturnProducts.getJSONObject(itemId);
			// 更新新商品的数量信息
			long chooseAmount = 0;
			long amount = jItem.optLong("amount");// 购买的数量
			long hasExchangedAmount = jItem.optLong("exchangedAmount");
			// If chooseAmount was never set, the whole purchased amount is still selectable.
			if (jItem.isNull("chooseAmount")) {
				chooseAmount = amount;
			} else {
				chooseAmount = jItem.optLong("chooseAmount");
			}
			// The requested quantity is capped at the purchased amount, then at the selectable
			// amount, then floored at 0. E.g. amount 5, chooseAmount 3 and a request of 4 give 3,
			// so chooseAmount becomes 0 and exchangedAmount grows by 3.
			long exchangedAmount = jOldProduct.optLong("exchangedAmount");
			if (exchangedAmount > amount)// 退货的数量超过购买的数量
			{
				exchangedAmount = amount;
			}
			if (exchangedAmount > chooseAmount)// 退货的数量超过可选的数量
			{
				exchangedAmount = chooseAmount;
			}
			if (exchangedAmount < 0) {
				exchangedAmount = 0;
			}
			chooseAmount = chooseAmount - exchangedAmount;
			hasExchangedAmount = hasExchangedAmount + exchangedAmount;
			// The exchange item records only this request's quantity, while the order item below
			// gets the running total.
			jNewItem.put("exchangedAmount", exchangedAmount);
			jNewItem.put("chooseAmount", chooseAmount);

			// 返回差价
			JSONObject jPriceInfo = OrderItemUtil.getItemPriceInfo(jNewItem);
			jPriceInfo.put("refundPrice",
					PriceUtil.mulString(jOldProduct.optString("refundPrice"),
							"100"));// 金额
			jPriceInfo.put("refundTotalPrice", PriceUtil.mulString(
					jOldProduct.optString("refundTotalPrice"), "100"));// 金额
			jPriceInfo.put("totalPrice",
					PriceUtil.mulString(jOldProduct.optString("totalPrice"),
							"100"));// 金额

			// 属性名称信息
			String inventoryAttrsValue = OrderItemUtil.getItemAttrValues(jItem);
			String inputOnlyAttrsValue = OrderItemUtil
					.getItemInputOnlyAttrValues(jItem);
			String attrsValue = inventoryAttrsValue;
			if (StringUtils.isNotBlank(inputOnlyAttrsValue)) {
				attrsValue += "<BR/>" + inputOnlyAttrsValue;
			}
			JSONObject jAttrs = OrderItemUtil.getItemAttrs(jItem);
			JSONObject jInputOnlyAttrs = OrderItemUtil.getItemInputOnlyAttrs(jItem);
			jNewItem.put("inputOnlyAttrs", jInputOnlyAttrs == null ? "{}"
					: jInputOnlyAttrs);// 自定义属性
			jNewItem.put("inputOnlyAttrsValue", inputOnlyAttrsValue);// 自定义属性值
			jNewItem.put("inventoryAttrs", jAttrs == null ? "{}" : jAttrs);// 规格属性
			jNewItem.put("inventoryAttrsValue", inventoryAttrsValue);// 规格属性值
			jNewItem.put("attrsValue", attrsValue);// 属性组合名称
			// Keyed by the itemId copied from the order item, so the exchange order's items match
			// the order's ids.
			jReturnItems.put(jNewItem.optString("itemId"), jNewItem);

			// 更新老商品的数量信息
			jItem.put("exchangedAmount", hasExchangedAmount);
			jItem.put("chooseAmount", chooseAmount);
		}
		// Writes both results; jOrder is persisted by addBarterOrder after the exchange order is
		// stored.
		OrderUtil.setOrderItems(jBarterOrder, jReturnItems);
		OrderUtil.setOrderItems(jOrder, jItems);
	}

	/**
	 * Returns null for a blank or unparseable products string, because the parse exception is
	 * swallowed.
	 */
	private static JSONObject getReturnProducts(JSONObject jBarterOrderInfo)
			throws Exception {
		JSONObject jReturnProducts = null;
		String products = jBarterOrderInfo.optString("products");
		if (StringUtils.isNotBlank(products)) {
			try {
				jReturnProducts = new JSONObject(products);
			} catch (Exception e) {
			}
		}
		return jReturnProducts;
	}

	/**
	 * Used only to check that replacement products are present; setBarterNewProducts parses the
	 * same string again itself.
	 */
	private static JSONObject getBarterNewProducts(JSONObject jBarterOrderInfo)
			throws Exception {
		JSONObject jReturnProducts = null;
		String newProduct = jBarterOrderInfo.optString("newProduct");
		if (StringUtils.isNotBlank(newProduct)) {
			try {
				jReturnProducts = new JSONObject(newProduct);
			} catch (Exception e) {
			}
		}
		return jReturnProducts;
	}
}

/*
 * Static helpers that read an order held as a JSON object and derive views or values from it:
 * filtered or parent/child-nested item lists, item totals, money/points conversion,
 * shipped-and-signed counts, and queries over the order's pay records. Most methods fetch the item
 * array or the pay-record array through OrderUtil, walk it once, and put the same item JSONObject
 * references into a new array or list, so changes to a result's items show up in the order.
 * Payment lookups also go to the IsoneModulesEngine services for merchant payments, pay
 * interfaces, and delivery rules, and decide online versus offline from the interface's
 * isPayOnLine flag. The class holds no state. Some methods write into the objects they are given:
 * getNewItemsWithChildItems and getItemsWithChildItems add "childrenItems", redoOrderPayType sets
 * "payType", and getOrderRevisablePayments writes into the merchant payment objects.
 */
package net.taltevan.isone.modules.order;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.delivery.DeliveryUtil;
import net.taltevan.isone.modules.interaction.service.InteractionSysArgumentUtils;
import net.taltevan.isone.modules.interaction.service.InteractionUtils;
import net.taltevan.isone.modules.order.bean.OrderItemObjectType;
import net.taltevan.isone.modules.order.bean.OrderPayPriceKey;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.bean.OrderUpdateType;
import net.taltevan.isone.modules.payment.PaymentUtil;
import net.taltevan.isone.modules.price.PriceUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and is declared abstract so it cannot be instantiated directly.
 */
public abstract class OrderHelper {

	public static boolean checkWorkWithERP(String merId) throws Exception{
		return InteractionSysArgumentUtils.getWorkWithERP(merId);
	}

	public static String getRateOfRMB2INTEGRAL() throws Exception {
		return InteractionUtils.getSRateOfRmb2IntegralExchange();
	}

	/**
	 * Uses the rate stored on the order when present and falls back to the global rate when that
	 * is blank. Rounds half up to whole units: 1000 at rate "100" gives 10, and 1050 gives 10.5,
	 * which rounds to 11. A rate of "0" makes divide throw ArithmeticException, and a non-numeric
	 * rate makes the BigDecimal constructor throw NumberFormatException.
	 */
	public static long changeRMB2INTEGRAL(JSONObject jOrder, long rmbMoneyAmount) throws Exception {
		String sRate = OrderUtil.getRMB2INTEGRALRateInfo(jOrder);
		if (StringUtils.isBlank(sRate)) {
			sRate = getRateOfRMB2INTEGRAL();
		}
		return new BigDecimal(rmbMoneyAmount).divide(new BigDecimal(sRate), 0, BigDecimal.ROUND_HALF_UP).longValue();
	}

	/**
	 * Inverse of changeRMB2INTEGRAL with the same order-then-global rate lookup. The product, and
	 * any rounding of it, comes from PriceUtil.mulString.
	 */
	public static long changeINTEGRAL2RMB(JSONObject jOrder, long integralMoneyAmount) throws Exception {
		String sRate = OrderUtil.getRMB2INTEGRALRateInfo(jOrder);
		if (StringUtils.isBlank(sRate)) {
			sRate = getRateOfRMB2INTEGRAL();
		}
		return PriceUtil.mulString(String.valueOf(integralMoneyAmount), sRate);
	}

	/**
	 * Sums OrderItemUtil.getItemAmount over every entry that is a JSON object and skips non-object
	 * entries. A null order gives 0.
	 */
	public static long getTotalItemAmount(JSONObject jOrder) throws Exception {
		long totalAmount = 0L;
		if (jOrder == null) {
			return totalAmount;
		}
		JSONArray jItems = OrderUtil.getItems(jOrder);
		JSONObject jItem = null;
		int length = jItems.length();
		long itemAmount = 0L;
		for (int i = 0; i < length; i++) {
			jItem = jItems.optJSONObject(i);
			if (jItem != null) {
				itemAmount = OrderItemUtil.getItemAmount(jItem);
				totalAmount += itemAmount;
			}
		}
		return totalAmount;
	}

	/**
	 * Keeps each item whose object type is anything other than common. Returns null, not an empty
	 * list, when the order is null or has no items, so callers must handle both null and an empty
	 * list.
	 */
	public static List<JSONObject> getOrderMovementItems(JSONObject jOrder) throws Exception {
		if (jOrder == null) {
			return null;
		}
		JSONArray jItems = OrderUtil.getItems(jOrder);
		if (jItems == null || jItems.length() == 0) {
			return null;
		}
		int length = jItems.length();
		java.util.List<JSONObject> objLists = new java.util.Vector<JSONObject>();
		JSONObject jItem = null;
		OrderItemObjectType orderItemObjectType = null;
		for (int i = 0; i < length; i++) {
			jItem = jItems.optJSONObject(i);
			if (jItem != null) {
				orderItemObjectType = OrderItemUtil.getItemObjectType(jItem);
				if (orderItemObjectType != OrderItemObjectType.common) {
					objLists.add(jItem);
				}
			}
		}
		return objLists;
	}

	/**
	 * 获得所有非虚拟项
	 *
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public static JSONArray getItemsWithoutVirtual(JSONObject jOrder) throws Exception {
		// When the item array is null or empty, that same array object is returned. Otherwise the
		// result is a new array holding the non-virtual items in their original order.
		JSONArray jItems = OrderUtil.getItems(jOrder);
		if (jItems == null || jItems.length() == 0) {
			return jItems;
		}
		JSONArray jReturnItems = new JSONArray();
		int length = jItems.length();
		JSONObject jItem = null;
		boolean isVirtual = Boolean.FALSE;
		for (int i = 0; i < length; i++) {
			jItem = jItems.optJSONObject(i);
			if (jItem != null) {
				isVirtual = OrderItemUtil.checkItemIsVirtual(jItem);
				if (!isVirtual) {
					jReturnItems.put(jItem);
				}
			}
		}
		return jReturnItems;
	}

	/**
	 * 获得所有Item，并将子项加入到父亲项下面，将虚拟子项加入父项，赠品不加入父项
	 *
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public static JSONArray getItemsWithChildItems(JSONObject jOrder) throws Exception {
		// Same as getItemsWithChildItems(jOrder, false): presents are not attached as children.
		return getItemsWithChildItems(jOrder, false);
	}

	/**
	 * 获取有父子关系的单品
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public static JSONArray getNewItemsWithChildItemsWithPresent(JSONObject jOrder) throws Exception {
		// Attaches presents that have a parent to that parent instead of keeping them at the top
		// level.
		return getNewItemsWithChildItems(jOrder, Boolean.TRUE);
	}

	/**
	 * 获取有父子关系的单品
	 * @param jOrder
	 * @param containPresent 控制是否将有父项的赠品作为子项加入父项
	 * @return
	 * @throws Exception
	 */
	public static JSONArray getNewItemsWithChildItems(JSONObject jOrder, boolean containPresent) throws Exception{
		// Works in two passes. The first pass sorts each item into a top-level map keyed by itemId
		// or into a list of children keyed by parentItemId. The second pass gives every top-level
		// item a "childrenItems" array, which is empty when the item has no children.
		Map<String, JSONObject> items = new HashMap<String, JSONObject>();
		Map<String, org.json.JSONArray> childrenItems = new HashMap<String, org.json.JSONArray>();

		JSONArray jItems = OrderUtil.getItems(jOrder);
		for (int i = 0; i < jItems.length(); i++) {
			JSONObject item = jItems.optJSONObject(i);
			// optString returns "" when the key is missing, so an item with no parent passes the
			// isNotBlank check below as a top-level item.
			String parentItemId = item.optString("parentItemId");
			boolean add2Normal = Boolean.TRUE;
			// 如果有父项则加入到对应的子项数组中，否则直接加入到单品集合中。
			if (StringUtils.isNotBlank(parentItemId) && !parentItemId.equals("0")) {
				if (OrderItemUtil.checkItemIsPresent(item)) {
					if (containPresent) {
						add2Normal = false;
					}
				} else {
					add2Normal = false;
				}
			}
			if (!add2Normal) {
				// 当前对象为子项
				org.json.JSONArray childrenItemValue = childrenItems.get(parentItemId);
				if (childrenItemValue == null) {
					childrenItemValue = new org.json.JSONArray();
				}
				childrenItemValue.put(item);
				childrenItems.put(parentItemId, childrenItemValue);
			} else {
				// Items that share an itemId overwrite each other, and only the last one is kept.
				items.put(item.optString("itemId"), item);
			}
		}

		JSONArray jsonArray = new JSONArray();
		// 处理子单品
		Set<String> set = items.keySet();
		for (String s : set) {
			JSONObject item = items.get(s);
			JSONArray childrenItem = childrenItems.get(s);
			if (childrenItem == null) {
				childrenItem = new org.json.JSONArray();
			}
			// Writes into the order's own item object, so the order itself gains the
			// "childrenItems" key as well.
			item.put("childrenItems", childrenItem);
			jsonArray.put(item);
		}

		return jsonArray;
	}

	/**
	 * 获得所有Item，并将虚拟子项加入父项，赠品加入父项，虚拟子项不加入item数组
	 *
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public static JSONArray getItemsWithChildItemsWithPresent(JSONObject jOrder) throws Exception {
		// Same as getItemsWithChildItems(jOrder, true): presents whose parent id matches are
		// nested under that parent.
		return getItemsWithChildItems(jOrder, true);
	}

	/**
	 * 获得所有Item，并将虚拟子项加入父项，赠品是否加入父项由containPresent决定，虚拟子项不加入item数组
	 *
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public static JSONArray getItemsWithChildItems(JSONObject jOrder, boolean containPresent) throws Exception {
		// With no virtual items, the raw item array is returned unchanged and without any
		// "childrenItems" keys.
		JSONArray jItems = OrderUtil.getItems(jOrder);
		List<String> virtualItemIds = getVirtualItemIds(jOrder);
		if (virtualItemIds == null || virtualItemIds.size() == 0) {
			return jItems;
		}
		// Items that are not virtual but have object type combine are removed. Each remaining item
		// is then searched for children across the full item list, including the removed ones.
		JSONArray jWithoutBomItems = OrderHelper.getItemsWithoutSomeItem(jOrder, true, false);
		JSONArray jResultItems = new JSONArray();
		JSONArray jChildrenItems = null;
		int length = jWithoutBomItems.length();
		for (int i = 0; i < length; i++) {
			JSONObject jItem = jWithoutBomItems.optJSONObject(i);
			if (jItem != null) {
				jChildrenItems = OrderHelper.getChildrenItems(jItem, jItems, containPresent);
				// getChildrenItems always returns an array, so every kept item gets a
				// "childrenItems" key, which may be empty.
				if (jChildrenItems != null) {
					jItem.put("childrenItems", jChildrenItems);
				}
				jResultItems.put(jItem);
			}
		}
		return jResultItems;
	}

	/**
	 * 去除虚拟子项，去除赠品项
	 *
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public static JSONArray getItemsWithoutSomeItem(JSONObject jOrder, boolean withoutBomSubItem, boolean withoutPresentItem)
			throws Exception {

		// When withoutBomSubItem is set, an item is kept if it is virtual or its object type is
		// not combine, so only non-virtual combine items are dropped. When withoutPresentItem is
		// set, presents are dropped as well. With both flags false, the result is a copy of the
		// item array.
		JSONArray jItems = OrderUtil.getItems(jOrder);
		if (jItems == null || jItems.length() == 0) {
			return jItems;
		}
		JSONArray jItemsWithoutSomeSubItem = new JSONArray();
		int length = jItems.length();
		JSONObject jItem = null;
		for (int i = 0; i < length; i++) {
			// getJSONObject throws JSONException when an entry is not an object, unlike the
			// optJSONObject used elsewhere in this class.
			jItem = jItems.getJSONObject(i);
			if (jItem != null) {// 去除虚拟子项
				if (!withoutBomSubItem
						|| (OrderItemUtil.checkItemIsVirtual(jItem) || OrderItemUtil.getItemObjectType(jItem) != OrderItemObjectType.combine)) {
					// 去除赠品项
					if (!withoutPresentItem || !OrderItemUtil.checkItemIsPresent(jItem)) {
						jItemsWithoutSomeSubItem.put(jItem);
					}
				}
			}
		}
		return jItemsWithoutSomeSubItem;
	}

	/**
	 * 获得虚拟父项下面所有实体子项（不包括赠品）
	 *
	 * @param jVirtualItem
	 * @param jAllItems
	 * @return
	 * @throws Exception
	 */
	public static JSONArray getChildrenItems(JSONObject jVirtualItem, JSONArray jAllItems) throws Exception {
		// Presents are excluded from the children.
		return getChildrenItems(jVirtualItem, jAllItems, false);
	}

	/**
	 * 获得虚拟父项下面所有实体子项（包括赠品）
	 *
	 * @param jVirtualItem
	 * @param jAllItems
	 * @return
	 * @throws Exception
	 */
	public static JSONArray getChildrenItemsWithPresent(JSONObject jVirtualItem, JSONArray jAllItems) throws Exception {
		// Presents are included among the children.
		return getChildrenItems(jVirtualItem, jAllItems, true);
	}

	/**
	 * 获得虚拟父项下面所有关联项
	 *
	 * @param jVirtualItem
	 * @param jAllItems
	 * @param withPresent
	 *            是否包括赠品
	 * @return
	 * @throws Exception
	 */
	public static JSONArray getChildrenItems(JSONObject jVirtualItem, JSONArray jAllItems, boolean withPresent) throws Exception {
		// Always returns an array, never null. It is empty when either argument is null or the
		// parent has a blank item id.
		JSONArray jChildrenItems = new JSONArray();
		if (jVirtualItem == null) {
			return jChildrenItems;
		}
		if (jAllItems == null) {
			return jChildrenItems;
		}
		String itemId = OrderItemUtil.getOrderItemId(jVirtualItem);
		if (StringUtils.isBlank(itemId)) {
			return jChildrenItems;
		}
		int length = jAllItems.length();
		String parentItemId = null;
		JSONObject jItem = null;
		for (int i = 0; i < length; i++) {
			// Getting a non-object entry throws JSONException here rather than skipping it.
			jItem = jAllItems.getJSONObject(i);
			if (jItem != null) {
				if (!withPresent && OrderItemUtil.checkItemIsPresent(jItem)) {
					continue;
				}
				parentItemId = OrderItemUtil.getOrderParentItemId(jItem);
				// Matches only on exact string equality between the child's parent id and the
				// parent's item id.
				if (!StringUtils.isBlank(parentItemId) && parentItemId.equals(itemId)) {
					jChildrenItems.put(jItem);
				}
			}
		}
		return jChildrenItems;
	}

	/**
	 * 获得所有虚拟项
	 *
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public static JSONArray getVirtualItems(JSONObject jOrder) throws Exception {
		// When the item array is null or empty, that same array is returned. Otherwise the result
		// is a new array holding only the items that checkItemIsVirtual accepts.
		JSONArray jItems = OrderUtil.getItems(jOrder);
		if (jItems == null || jItems.length() == 0) {
			return jItems;
		}
		JSONArray jReturnItems = new JSONArray();
		int length = jItems.length();
		JSONObject jItem = null;
		for (int i = 0; i < length; i++) {
			jItem = jItems.optJSONObject(i);
			if (jItem != null) {
				if (OrderItemUtil.checkItemIsVirtual(jItem)) {
					jReturnItems.put(jItem);
				}
			}
		}
		return jReturnItems;
	}

	/**
	 * 获得所有虚拟项目Id
	 *
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public static List<String> getVirtualItemIds(JSONObject jOrder) throws Exception {
		// Always returns a list, never null, even when the order has no items.
		// getItemsWithChildItems uses only its size to decide whether nesting is needed.
		List<String> itemIds = new Vector<String>();
		JSONArray jItems = OrderUtil.getItems(jOrder);
		if (jItems == null || jItems.length() == 0) {
			return itemIds;
		}
		int length = jItems.length();
		JSONObject jItem = null;
		for (int i = 0; i < length; i++) {
			jItem = jItems.optJSONObject(i);
			if (jItem != null) {
				if (OrderItemUtil.checkItemIsVirtual(jItem)) {
					itemIds.add(OrderItemUtil.getOrderItemId(jItem));
				}
			}
		}
		return itemIds;
	}

	/**
	 * get orderItem's subOrderItems exclude presents
	 *
	 * @param jOrder
	 * @param jParentItem
	 * @return
	 * @throws Exception
	 */
	public static List<JSONObject> getSubItems(JSONObject jOrder, JSONObject jParentItem) throws Exception {
		// Resolves the parent's item id and delegates to the string-id overload.
		return getSubItems(jOrder, OrderItemUtil.getOrderItemId(jParentItem));
	}

	/**
	 * get orderItem's subOrderItems exclude presents
	 *
	 * @param jOrder
	 * @param parentItemId
	 * @return
	 * @throws Exception
	 */
	public static List<JSONObject> getSubItems(JSONObject jOrder, String parentItemId) throws Exception {
		// Presents are always excluded. Only non-blank parent ids that equal parentItemId exactly
		// are matched, so a null parentItemId matches nothing and gives an empty list.
		List<JSONObject> subItemList = new Vector<JSONObject>();
		JSONArray jOrderItemArray = OrderUtil.getItems(jOrder);
		int length = jOrderItemArray.length();
		JSONObject jItem = null;
		String subItemParentId = null;
		for (int i = 0; i < length; i++) {
			jItem = jOrderItemArray.optJSONObject(i);
			if (jItem != null) {
				if (OrderItemUtil.checkItemIsPresent(jItem)) {
					continue;
				}
				subItemParentId = OrderItemUtil.getOrderParentItemId(jItem);
				if (!StringUtils.isBlank(subItemParentId) && subItemParentId.equals(parentItemId)) {
					subItemList.add(jItem);
				}
			}
		}
		return subItemList;
	}

	/**
	 * For a virtual combine item, the count is the largest number of combine sets any one sub-item
	 * has reached, so the slowest-progress sub-item does not lower it. For example, if sub-item X
	 * has 2 per set and 5 shipped plus signed, it gives 3, and sub-item Y with 3 per set and 3
	 * gives 1, so the result is 3. A combine item with no sub-items gives 0. Any other item
	 * returns its own shipped plus signed amounts.
	 */
	public static long getOrderItemSSAmountCount(JSONObject jOrder, JSONObject jItem) throws Exception {
		long ssAmountCount = 0l;
		if (OrderItemUtil.checkItemIsVirtual(jItem) && OrderItemUtil.getItemObjectType(jItem) == OrderItemObjectType.combine) {
			List<JSONObject> subItemList = OrderHelper.getSubItems(jOrder, jItem);
			long totalSSAmountCount = 0l;
			long maxSSAmountCount = 0l;
			for (JSONObject jSubItem : subItemList) {
				totalSSAmountCount = getCombineSubItemSSAmountCount(jSubItem);
				if (totalSSAmountCount > maxSSAmountCount) {
					maxSSAmountCount = totalSSAmountCount;
				}
			}
			ssAmountCount = maxSSAmountCount;
		} else {
			ssAmountCount = OrderItemUtil.getItemShippingAmount(jItem) + OrderItemUtil.getItemSignedAmount(jItem);
		}
		return ssAmountCount;
	}

	/**
	 * Ceiling division of shipped plus signed by the per-set object amount: 5 over 2 is 2
	 * remainder 1, which becomes 3, while 4 over 2 stays 2. An object amount of 0 makes the
	 * division throw ArithmeticException.
	 */
	private static long getCombineSubItemSSAmountCount(JSONObject jOrderItem) throws Exception {
		long combineAmount = OrderItemUtil.getItemObjectAmount(jOrderItem);
		long signedAmount = OrderItemUtil.getItemSignedAmount(jOrderItem);
		long shippingAmount = OrderItemUtil.getItemShippingAmount(jOrderItem);
		long totalSSAmount = signedAmount + shippingAmount;
		long combineAmountNum = totalSSAmount / combineAmount;
		if (totalSSAmount % combineAmount > 0) {
			combineAmountNum += 1;
		}
		return combineAmountNum;
	}

	/**
	 * 获得一个订单中所有的ItemId2Item对象，key为ItemId，Value为item
	 *
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public static Map<String, JSONObject> getItemId2Items(JSONObject jOrder) throws Exception {
		// A null item array gives an empty map. Empty or non-object entries and blank ids are
		// skipped, and when ids repeat the later item replaces the earlier one.
		Map<String, JSONObject> itemId2ItemMap = new ConcurrentHashMapExt<String, JSONObject>();
		JSONArray jItems = OrderUtil.getItems(jOrder);
		if (jItems == null) {
			return itemId2ItemMap;
		}
		JSONObject jItem = null;
		String itemId = null;
		int iItemLength = jItems.length();
		for (int i = 0; i < iItemLength; i++) {
			jItem = jItems.optJSONObject(i);
			if (jItem == null || jItem.length() == 0) {
				continue;
			}
			itemId = OrderItemUtil.getOrderItemId(jItem);
			if (StringUtils.isNotBlank(itemId)) {
				itemId2ItemMap.put(itemId, jItem);
			}
		}
		return itemId2ItemMap;
	}

	/**
	 * Looks only at records that still need payment and have a non-blank paymentId, and stops at
	 * the first one PaymentUtil reports as online. Any exception is printed and swallowed, so the
	 * method returns false or whatever had been found so far.
	 */
	public static boolean isPayOnline(JSONObject jOrder) throws Exception {
		boolean isY = Boolean.FALSE;
		try {
			JSONArray jPayInfoArray = OrderUtil.getPayRecArrayInfo(jOrder);
			if (jPayInfoArray == null) {
				return isY;
			}
			int length = jPayInfoArray.length();
			long needPayMoneyAmount = 0l;
			String paymentId = null;
			JSONObject jPayInfo = null;
			for (int i = 0; i < length; i++) {
				jPayInfo = jPayInfoArray.optJSONObject(i);
				if (jPayInfo == null) {
					continue;
				}
				needPayMoneyAmount = OrderPriceUtil.getPriceLongValue(jPayInfo,
						OrderPayPriceKey.needPayMoneyAmount);
				if (needPayMoneyAmount > 0) {
					paymentId = jPayInfo.optString("paymentId");
					if (StringUtils.isBlank(paymentId)) {
						continue;
					}
					isY = PaymentUtil.isPayOnline(paymentId);
					if (isY) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isY;
	}

	/**
	 * Collects records whose needPayMoneyAmount is above zero. Because exceptions are printed and
	 * swallowed, a failure midway returns a partial list instead of throwing.
	 */
	public static List<JSONObject> getUnPayPayInfo(JSONObject jOrder) throws Exception {
		List<JSONObject> payInfoList = new Vector<JSONObject>();
		try {
			JSONArray jPayInfoArray = OrderUtil.getPayRecArrayInfo(jOrder);
			if (jPayInfoArray == null) {
				return payInfoList;
			}
			int length = jPayInfoArray.length();
			JSONObject jPayInfo = null;
			long needPayMoneyAmount = 0l;
			for (int i = 0; i < length; i++) {
				jPayInfo = jPayInfoArray.optJSONObject(i);
				if (jPayInfo == null) {
					continue;
				}
				needPayMoneyAmount = OrderPriceUtil.getPriceLongValue(jPayInfo,
						OrderPayPriceKey.needPayMoneyAmount);
				if (needPayMoneyAmount > 0) {
					payInfoList.add(jPayInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return payInfoList;
	}

	/**
	 * Uses the payInterfaceId stored on each unpaid record. Any found interface whose isPayOnLine
	 * is not "N", including a missing flag that reads as "", sets "300" and stops the scan. If
	 * every found interface is "N", "301" is set. If there are no unpaid records or no interface
	 * is found, payType is left as it was.
	 */
	public static void redoOrderPayType(JSONObject jOrder) throws Exception {
		boolean hasOnlinePay = Boolean.FALSE, hasUnOnlinePay = Boolean.FALSE;
		List<JSONObject> payResult = getUnPayPayInfo(jOrder);
		JSONObject jPayInterface = null;
		for (JSONObject payInfoHas : payResult) {
			jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInfoHas.optString("payInterfaceId"));
			if (jPayInterface == null) {
				continue;
			}
			if (!jPayInterface.optString("isPayOnLine").equals("N")) {
				hasOnlinePay = Boolean.TRUE;
				break;
			}
			hasUnOnlinePay = Boolean.TRUE;
		}

		if (hasOnlinePay) {
			jOrder.put("payType", "300");
		} else if (hasUnOnlinePay) {
			jOrder.put("payType", "301");
		}
	}

	/**
	 * 获取没有支付的支付记录ID
	 *
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public static List<String> getUnPayPayIdsInfo(JSONObject jOrder) throws Exception {
		// Same filter as getUnPayPayInfo but returns each record's payRecId. A record without that
		// key adds "".
		List<String> payInfoList = new Vector<String>();
		try {
			JSONArray jPayInfoArray = OrderUtil.getPayRecArrayInfo(jOrder);
			if (jPayInfoArray == null) {
				return payInfoList;
			}
			int length = jPayInfoArray.length();
			JSONObject jPayInfo = null;
			long needPayMoneyAmount = 0l;
			for (int i = 0; i < length; i++) {
				jPayInfo = jPayInfoArray.optJSONObject(i);
				if (jPayInfo == null) {
					continue;
				}
				needPayMoneyAmount = OrderPriceUtil.getPriceLongValue(jPayInfo,
						OrderPayPriceKey.needPayMoneyAmount);
				if (needPayMoneyAmount > 0) {
					payInfoList.add(jPayInfo.optString("payRecId"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return payInfoList;
	}

	/**
	 * 判断order中的支付记录有没有未支付的
	 *
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public static boolean hasUnPayPayRecInfo(JSONObject jOrder) throws Exception {
		// Returns true at the first record that still needs payment. A null array, or any
		// exception, which is printed, gives false.
		try {
			JSONArray jPayInfoArray = OrderUtil.getPayRecArrayInfo(jOrder);
			if (jPayInfoArray == null) {
				return Boolean.FALSE;
			}
			int length = jPayInfoArray.length();
			JSONObject jPayInfo = null;
			long needPayMoneyAmount = 0l;
			for (int i = 0; i < length; i++) {
				jPayInfo = jPayInfoArray.optJSONObject(i);
				if (jPayInfo == null) {
					continue;
				}
				needPayMoneyAmount = OrderPriceUtil.getPriceLongValue(jPayInfo,
						OrderPayPriceKey.needPayMoneyAmount);
				if (needPayMoneyAmount > 0) {
					return Boolean.TRUE;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Boolean.FALSE;
	}

	/**
	 * 判断order中的支付记录是否有已经支付的
	 *
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public static boolean hasPaidPayRecInfo(JSONObject jOrder) throws Exception {
		// Tests payMoneyAmount, the amount already paid, instead of needPayMoneyAmount, and
		// returns true at the first positive value. Exceptions are printed and give false.
		try {
			JSONArray jPayInfoArray = OrderUtil.getPayRecArrayInfo(jOrder);
			if (jPayInfoArray == null) {
				return Boolean.FALSE;
			}
			int length = jPayInfoArray.length();
			JSONObject jPayInfo = null;
			long payMoneyAmount = 0l;
			for (int i = 0; i < length; i++) {
				jPayInfo = jPayInfoArray.optJSONObject(i);
				if (jPayInfo == null) {
					continue;
				}
				payMoneyAmount = OrderPriceUtil.getPriceLongValue(jPayInfo,
						OrderPayPriceKey.payMoneyAmount);
				if (payMoneyAmount > 0) {
					return Boolean.TRUE;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Boolean.FALSE;
	}

	public static List<JSONObject> getPayOnlinePayRec(JSONObject jOrder) throws Exception {
		// Takes the pay interface from the merchant payment looked up by paymentId, not from the
		// record itself, and accepts only an exact "Y". This differs from redoOrderPayType, which
		// treats anything other than "N" as online.
		List<JSONObject> payRecs = new Vector<JSONObject>();
		try {
			List<JSONObject> unPayInfoList = getUnPayPayInfo(jOrder);
			if (unPayInfoList == null || unPayInfoList.size() == 0) {
				return payRecs;
			}
			String paymentId = null;
			String payInterfaceId = null;
			String isPayOnLine = null;
			JSONObject jPayment = null, jPayInterface = null, jNeedPayMoneyAmount = null, payRec = null;
			for (JSONObject jPayRecInfo : unPayInfoList) {
				if (jPayRecInfo == null) {
					continue;
				}
				paymentId = jPayRecInfo.optString("paymentId");
				jPayment = IsoneModulesEngine.merchantPaymentService
						.getMerchantPayment(paymentId);
				if (jPayment == null) {
					continue;
				}
				payInterfaceId = jPayment.optString("payInterfaceId");
				jPayInterface = IsoneModulesEngine.payInterfaceService
						.getPayInterface(payInterfaceId);
				if (jPayInterface == null) {
					continue;
				}
				isPayOnLine = jPayInterface.optString("isPayOnLine");
				if (isPayOnLine.equals("Y")) {
					// Builds a summary that holds both the raw needPayMoneyAmount and its
					// formatted form, together with order and payment identifiers.
					payRec = new JSONObject();
					payRec.put("orderAliasCode", jOrder.opt("aliasCode"));
					payRec.put("orderId", jOrder.optString("id"));
					payRec.put("amount", OrderPriceUtil.getPriceLongValue(
							jPayRecInfo,
							OrderPayPriceKey.needPayMoneyAmount));
					payRec.put("fAmount", OrderPriceUtil.getPriceFormatValue(
							jPayRecInfo,
							OrderPayPriceKey.needPayMoneyAmount));
					payRec.put("paymentId", paymentId);
					payRec.put("paymentName", jPayment.optString("paymentName"));
					payRec.put("payInterfaceId", payInterfaceId);
					payRecs.add(payRec);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return payRecs;
	}

	/**
	 * 判断支付接口中是否有货到付款
	 *
	 * @param jOrder
	 * @return boolean 返回true表示包含货到付款,false不包含
	 * @throws Exception
	 */
	public static boolean isCashOnDelivery(JSONObject jOrder) throws Exception {
		// Three fixed interface ids count as cash on delivery without a lookup. Any other record
		// counts only when its looked-up interface has isPayOnLine equal to "N". The loop stops at
		// the first match.
		boolean isOk = Boolean.FALSE;
		JSONArray jPayInfoArr = OrderUtil.getPayRecArrayInfo(jOrder);
		String payCashInterfaceId = null;// 现金支付方式ID
		String payPosInterfaceId = null;// pos支付方式ID
		JSONObject jPayInfo = null;

		String curPayInterfaceId = null;
		JSONObject jPayInterface = null;
		for (int j = 0; j < jPayInfoArr.length(); j++) {
			jPayInfo = jPayInfoArr.optJSONObject(j);
			if (jPayInfo == null) {
				continue;
			}
			curPayInterfaceId = jPayInfo.optString("payInterfaceId");

			if (curPayInterfaceId.equals("payi_0")
					|| curPayInterfaceId.equals("payi_20")
					|| curPayInterfaceId.equals("payi_21")) {
				isOk = Boolean.TRUE;
				break;
			}
			if (!isOk) {
				jPayInterface = IsoneModulesEngine.payInterfaceService
						.getPayInterface(curPayInterfaceId);
				if (jPayInterface == null) {
					continue;
				}
				if (jPayInterface.optString("isPayOnLine").equals("N")) {
					isOk = Boolean.TRUE;
					break;
				}
			}
		}
		return isOk;
	}

	/**
	 * Keys are compared ignoring case. A blank key and an unrecognised key both return the same
	 * default text.
	 */
	public static String getDeliveryTimeDesc(String deliveryTimeKey) {
		if (StringUtils.isBlank(deliveryTimeKey)) {
			return "工作日、周末及假日均可送货";
		} else if (deliveryTimeKey.equalsIgnoreCase("asap")) {
			return "尽快发货";
		} else if (deliveryTimeKey.equalsIgnoreCase("m2f")) {
			return "仅工作日送货";
		} else if (deliveryTimeKey.equalsIgnoreCase("nsap")) {
			return "夜间发货";
		} else if (deliveryTimeKey.equalsIgnoreCase("s2s")) {
			return "仅周末或假日送货";
		} else {
			return "工作日、周末及假日均可送货";
		}
	}

	/**
	 * 生成订单信息修改提示
	 */
	public static JSONObject getOrderUpdateInfo(JSONObject jOrder, String type) {
		// Type codes "0" to "3" select a description from OrderUpdateType. Any other code still
		// produces isModified "1" but with an empty tip and an empty type. A JSONException is
		// printed and null is returned.
		try {
			String modifiedTip = "";
			String modifiedType = "";
			if ("0".equals(type)) {
				modifiedTip = OrderUpdateType.o_u_payInfo
						.getDesc();
				modifiedType = "0";
			} else if ("1".equals(type)) {
				modifiedTip = OrderUpdateType.o_u_deliveryInfo
						.getDesc();
				modifiedType = "1";
			} else if ("2".equals(type)) {
				modifiedTip = OrderUpdateType.o_u_invoiceInfo
						.getDesc();
				modifiedType = "2";
			} else if ("3".equals(type)) {
				modifiedTip = OrderUpdateType.o_u_descriptionInfo
						.getDesc();
				modifiedType = "3";
			}
			JSONObject jUpdateContent = new JSONObject();
			jUpdateContent.put("isModified", "1");
			jUpdateContent.put("modifiedTip", modifiedTip);
			jUpdateContent.put("modifiedType", modifiedType);
			jUpdateContent.put("aliasCode", jOrder.optString("aliasCode"));
			return jUpdateContent;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A null state, or any code other than 0 to 4, returns the same text as state "0".
	 */
	public static String getPayRecStateName(String payState) throws Exception {
		if ("0".equals(payState)) {
			return "未支付";
		} else if ("1".equals(payState)) {
			return "已支付";
		} else if ("2".equals(payState)) {
			return "部分支付";
		} else if ("3".equals(payState)) {
			return "已退款";
		} else if ("4".equals(payState)) {
			return "支付处理中";
		} else if ("4".equals(payState)) {
			return "支付中";
		}
		return "未支付";
	}


	/**
	 * 在一个列表中获取积分支付记录
	 * @param paymentList
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getIntegralPayment(List<JSONObject> paymentList) throws Exception {
		// This wrapper and those below it each pass one fixed interface id to getTargetPayment, so
		// each returns only the first record with that id.
		return OrderHelper.getTargetPayment(paymentList, "payi_4");
	}

	/**
	 * 在一个列表中获取面值券支付记录
	 * @param paymentList
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getTicketPayment(List<JSONObject> paymentList) throws Exception {
		return OrderHelper.getTargetPayment(paymentList, "payi_2");
	}

	/**
	 * 在一个列表中获取储值卡支付记录
	 * @param paymentList
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getStoredCardPayment(List<JSONObject> paymentList) throws Exception{
		return OrderHelper.getTargetPayment(paymentList, "payi_10");
	}
	/**
	 * 在一个列表中获取赠送积分支付记录
	 * @param paymentList
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getGivePointPayment(List<JSONObject> paymentList) throws Exception{
		return OrderHelper.getTargetPayment(paymentList, "payi_11");
	}
	/**
	 * 在一个列表中获取优惠券支付记录
	 * @param paymentList
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getVouchersPayment(List<JSONObject> paymentList) throws Exception{
		return OrderHelper.getTargetPayment(paymentList, "payi_9");
	}
	/**
	 * 在一个列表中获取电子钱包支付记录
	 * @param paymentList
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getEWalletPayment(List<JSONObject> paymentList) throws Exception{
		return OrderHelper.getTargetPayment(paymentList, "payi_5");
	}
	/**
	 * 在一个列表中获取我的钱包支付记录
	 * @param paymentList
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getMyWalletPayment(List<JSONObject> paymentList) throws Exception{
		return OrderHelper.getTargetPayment(paymentList, "payi_5_1");
	}
	/**
	 * 在一个列表中获取条码支付记录
	 * @param paymentList
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getBarcodePayment(List<JSONObject> paymentList) throws Exception{
		return OrderHelper.getTargetPayment(paymentList, "payi_115");
	}

	/**
	 * 在一个列表中获取积分兑换记录
	 * @param paymentList
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getIntegralBuyPayment(List<JSONObject> paymentList) throws Exception{
		return OrderHelper.getTargetPayment(paymentList, "payi_136");
	}

	/**
	 * Returns the first non-null record whose payInterfaceId equals the target exactly, or null
	 * when none matches. Records with a blank id are never matched.
	 */
	public static JSONObject getTargetPayment(List<JSONObject> paymentList, String targetPayInterfaceId)
			throws Exception {
		String payInterfaceId = null;
		for (JSONObject jPaymentTemp : paymentList) {
			if (jPaymentTemp == null) {
				continue;
			}
			payInterfaceId = jPaymentTemp.optString("payInterfaceId");
			if (StringUtils.isBlank(payInterfaceId)) {
				continue;
			}
			if (!payInterfaceId.equals(targetPayInterfaceId)) {
				continue;
			}
			return jPaymentTemp;
		}
		return null;
	}

	/**
	 * 在获取商家的支付接口列表后，进行过滤，剔除货到付款或者在线支付的支付接口
	 * @param paymentList
	 * @param sIsPayOnLine 要剔除的isPayOnLine值，为空时不过滤，直接返回
	 * @return
	 * @throws Exception
	 */
	public static List<JSONObject> filterPaymentsByPayType(List<JSONObject> paymentList, String sIsPayOnLine) throws Exception{
		// A blank filter value returns the same list object that was passed in. Otherwise records
		// whose isPayOnLine equals the value, ignoring case, are dropped. getString throws
		// JSONException when a record has no isPayOnLine key.
		if(StringUtils.isBlank(sIsPayOnLine)){
			return paymentList;
		}
		List<JSONObject> resultList = new Vector<JSONObject>();
		if(paymentList == null){
			return resultList;
		}

		String isPayOnline = null;
		for(JSONObject payment : paymentList){
			isPayOnline = payment.getString("isPayOnLine");
			if(isPayOnline != null && isPayOnline.equalsIgnoreCase(sIsPayOnLine)){
				continue;
			}
			resultList.add(payment);
		}
		return resultList;
	}

	/**
	 * 在获取商家的支付接口列表后，进行过滤，剔除此过滤集合中的支付接口
	 * @param paymentList
	 * @param filterPayInterfaceIds
	 * @return
	 * @throws Exception
	 */
	public static List<JSONObject> filterPaymentsByPayInterface(List<JSONObject> paymentList, List<String> filterPayInterfaceIds) throws Exception{
		// An empty or null filter returns the input list unchanged. When a filter is applied,
		// records with a blank payInterfaceId are dropped too, even though they are not in the
		// filter.
		if(filterPayInterfaceIds == null || filterPayInterfaceIds.size() == 0){
			return paymentList;
		}
		List<JSONObject> resultList = new Vector<JSONObject>();
		if(paymentList == null){
			return resultList;
		}

		String payInterfaceId = null;
		for(JSONObject payment : paymentList){
			payInterfaceId = payment.optString("payInterfaceId");
			if(StringUtils.isBlank(payInterfaceId)){
				continue;
			}

			if(!filterPayInterfaceIds.contains(payInterfaceId)){
				resultList.add(payment);
			}
		}
		return resultList;
	}

	/**
	 * 进入修改流程后，获得此订单中可修改为的支付列表
	 * @param jOrder
	 * @return
	 * @throws Exception
	 */
	public static List<JSONObject> getOrderRevisablePayments(JSONObject jOrder) throws Exception{
		// Cash on delivery is allowed only when the order has a delivery rule id and DeliveryUtil
		// approves that rule. Otherwise offline interfaces, those with isPayOnLine equal to "N"
		// ignoring case, are removed from the merchant's payments below.
		JSONObject jDelInfo = OrderUtil.getDeliveryInfo(jOrder);
		boolean enableCOD = Boolean.FALSE;
		if(null != jDelInfo){
			String delRuleId = jDelInfo.optString("deliveryRuleId");
			if(StringUtils.isNotBlank(delRuleId)){
				JSONObject jDelRuleInfo = IsoneModulesEngine.deliveryService.getDeliveryRule(delRuleId);
				enableCOD = DeliveryUtil.checkDelRuleEnableCOD(jDelRuleInfo);
			}
		}

		List<JSONObject> paymentRecords = null;
		List<JSONObject> payments = IsoneModulesEngine.merchantPaymentService
				.getMerchantPayments(OrderUtil.getSellerId(jOrder));
		if(payments == null || payments.size() == 0){
			return new Vector<JSONObject>();
		}

		paymentRecords = new Vector<JSONObject>(payments.size());
		JSONObject jPayInterface = null;
		String isPayOnline = null;
		String payInterfaceId = null;
		for(JSONObject payment : payments){
			payInterfaceId = payment.optString("payInterfaceId");
			if(StringUtils.isBlank(payInterfaceId)){
				continue;
			}
			jPayInterface = IsoneModulesEngine.payInterfaceService.getPayInterface(payInterfaceId);
			if(jPayInterface == null){
				continue;
			}
			isPayOnline = jPayInterface.optString("isPayOnLine");
			if(isPayOnline != null && isPayOnline.equalsIgnoreCase("N") && !enableCOD){
				continue;
			}
			// Copies isPayOnLine and isMerApp from the interface onto the payment objects returned
			// by the merchant payment service, changing those objects in place.
			payment.put("isPayOnLine", isPayOnline);
			payment.put("isMerApp", jPayInterface.optString("isMerApp"));
			paymentRecords.add(payment);
		}
		return paymentRecords;
	}

	public static String getLocalIP() {
		InetAddress address = null;
		try {
			address = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return "127.0.0.1";
		}
		byte[] ipAddress = address.getAddress();
		StringBuilder ipAddressStr = new StringBuilder();
		for (int i = 0; i < ipAddress.length; i++) {
			if (i > 0) {
				ipAddressStr.append(".");
			}
			// Masking with 0xFF turns Java's signed byte into 0 to 255, so the byte -64 prints as
			// 192. A 16-byte IPv6 address comes out as 16 dot-separated numbers.
			ipAddressStr.append(ipAddress[i] & 0xFF);
		}
		return ipAddressStr.toString();
	}

	/**
	 * A null or empty order is never a pre-sale order. Otherwise the type from
	 * OrderUtil.getOrderType is compared with OrderType.preSale.
	 */
	public static boolean isPreSaleOrder(JSONObject jOrder) throws Exception {
		if (jOrder == null || jOrder.length() == 0) {
			return false;
		} else if (OrderType.preSale.equals(OrderUtil.getOrderType(jOrder))) {
			return true;
		}
		return false;
	}

}

/*
 * Works out which order lists an order belongs to under each root column id, and sends the changes
 * to the order service. Subclasses read the rules and the root column ids, then call
 * doOrderListDispatch once per root, passing one shared Set of column ids that each call adds to.
 * That method matches rules against the order and computes additions and deletions for each role.
 * It then calls doAddList, doDeleteList and doAddAllList, and adds the root's all entry.
 * getOrderColumnList runs only the rule-matching part and makes no service calls.
 */
package net.taltevan.isone.modules.order.orderlistdispatchpolicy;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.taltevan.isone.base.ext.ConcurrentHashMapExt;
import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.Helper;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.orderrule.OrderRelatedListUtils;
import net.taltevan.isone.modules.order.orderrule.OrderRuleHelper;
import net.taltevan.isone.modules.order.orderrule.OrderRuleUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractOrderListDispatch implements
		IOrderListDispatch {

	@Override
	public abstract void doDispatch(JSONObject jOrder, String userId)
			throws Exception;

	/**
	 * Groups stored column ids by the text before their last underscore and keeps the part after
	 * it as a list id. For example, "r1_a_7" and "r1_a_9" give key "r1_a" with list ["7", "9"].
	 * Null or empty input gives an empty map, empty strings are skipped, and a repeated entry is
	 * appended twice.
	 */
	protected Map<String, List<String>> changeOrderColumnList2Map(
			List<String> orderColumnList) {
		Map<String, List<String>> columnId2OrderList = new ConcurrentHashMapExt<String, List<String>>();
		if (orderColumnList == null || orderColumnList.size() == 0) {
			return columnId2OrderList;
		}

		String columnId = null;
		String orderListId = null;
		int splitIndex = 0;
		List<String> orderList = null;
		for (String orderColumn : orderColumnList) {
			if (orderColumn != null && !orderColumn.equals("")) {
				splitIndex = orderColumn.lastIndexOf("_");
				columnId = orderColumn.substring(0, splitIndex);
				orderListId = orderColumn.substring(splitIndex + 1 , orderColumn.length());
				if (columnId2OrderList.containsKey(columnId)) {
					orderList = columnId2OrderList.get(columnId);
				}else{
					orderList = new Vector<String>();
				}
				orderList.add(orderListId);
				columnId2OrderList.put(columnId, orderList);
			}
		}

		return columnId2OrderList;
	}

	/**
	 * Dispatches the order under one root column id. oldOrderColumnList holds the list ids the
	 * order had under this root; null or empty means nothing is deleted. orderColumnLists is
	 * shared across roots and grows with this root's column ids.
	 */
	protected void doOrderListDispatch(JSONObject jOrder,
			JSONArray orderListDispatchRules, String rootColumnId,
			JSONObject jOrderRelatedList, Set<String> orderColumnLists,
			List<String> oldOrderColumnList) throws Exception {

		/* 获取订单各角色对应的值 */
		Map<String, JSONArray> role2OrderLists = OrderRelatedListUtils
				.getRoleValue2OrderList(jOrder, jOrderRelatedList, rootColumnId);
		// With no role values the method returns before any service call and before touching
		// orderColumnLists, so this root gets no all entry either.
		if (role2OrderLists == null || role2OrderLists.size() == 0) {
			return;
		}

		JSONObject jOneRule = null;
		String sRule = null;
		List<JSONObject> checkOkRuleList = new Vector<JSONObject>();
		/* 分派规则判断，保存命中的规则 */
		int iOrderListDisRuleLength = orderListDispatchRules.length();
		for (int i = 0; i < iOrderListDisRuleLength; i++) {
			jOneRule = orderListDispatchRules.optJSONObject(i);
			if (jOneRule != null) {
				sRule = jOneRule.optString("rule");
				// Every matching rule is kept, not only the first, so the allowed lists below are
				// the union over all matches.
				if (sRule != null && OrderRuleHelper.isMatch(jOrder, sRule)) {
					checkOkRuleList.add(jOneRule);
				}
			}
		}

		/* 算出规则命中后，可以进入的所有订单列表号 */
		List<String> allCanAddOrderList = new Vector<String>();
		JSONArray jCanAddOrderList = null;
		String addRuleKey;
		String oneOrderColumnListStr = null;
		for (JSONObject jOneRuleTemp : checkOkRuleList) {
			// The key depends only on rootColumnId, and a rule without it adds nothing. Duplicates
			// are dropped and first-seen order is kept, so rules giving [a, b] and [b, c] yield
			// [a, b, c].
			addRuleKey = OrderRuleUtils.getAdd2ListKey(rootColumnId);
			jCanAddOrderList = jOneRuleTemp.optJSONArray(addRuleKey);
			if (jCanAddOrderList == null) {
				continue;
			}
			int length = jCanAddOrderList.length();
			for (int i = 0; i < length; i++) {
				oneOrderColumnListStr = jCanAddOrderList.optString(i);
				if (StringUtils.isNotBlank(oneOrderColumnListStr)) {
					if (!allCanAddOrderList.contains(oneOrderColumnListStr)) {
						allCanAddOrderList.add(oneOrderColumnListStr);
					}
				}
			}
		}

		String orderId = OrderUtil.getOrderId(jOrder);
		// 订单创建时间
		long orderCreateTime = jOrder.optLong("createTime");

		List<String> needAddOrderLists = null;
		List<String> needDeleteOrderLists = null;
		List<String> orderLists = null;
		String merId = null;
		/* 各个角色入单 */
		for (Map.Entry<String, JSONArray> entry : role2OrderLists.entrySet()) {
			merId = entry.getKey();
			orderLists = Helper.changeJSONArray2List(entry.getValue());
			/* 算出新订单列表号 */
			// 各角色能加入的订单列表号是订单中列表号和规则命中的列表号的交集
			needAddOrderLists = Helper.getCommonList(allCanAddOrderList,
					orderLists);
			// 修改操作时
			if (oldOrderColumnList != null && oldOrderColumnList.size() > 0) {
				// 要删除的列表号
				needDeleteOrderLists = Helper.getLeftList(allCanAddOrderList,
						orderLists);
				// 旧列表号已存在的，不需要再新加
				for (String orderListStr : oldOrderColumnList) {
					if (needAddOrderLists.contains(orderListStr)) {
						needAddOrderLists.remove(orderListStr);
					}
				}
				// Deletions are limited to lists the order was already in, and lists already held
				// are not added again. With allowed [a, b], role lists [a] and old [a, b], a is
				// not re-added and, if getLeftList yields [b], b is deleted.
				needDeleteOrderLists.retainAll(oldOrderColumnList);
			}

			/* 新增 */
			if (needAddOrderLists != null && needAddOrderLists.size() > 0) {
				doAddList(orderId, orderCreateTime, rootColumnId, merId,
						needAddOrderLists);
			}
			// 删除
			if (needDeleteOrderLists != null && needDeleteOrderLists.size() > 0) {
				doDeleteList(orderId, orderCreateTime, rootColumnId, merId,
						needDeleteOrderLists);
			}
		}

		/* 算出新列表号 */
		String addColumnId = null;
		for (String addOrderListTemp : allCanAddOrderList) {
			addColumnId = Helper.getMergeStr(rootColumnId, addOrderListTemp);
			if (orderColumnLists.contains(addOrderListTemp)) {
				continue;
			} else {
				orderColumnLists.add(addColumnId);
			}
		}
		
		// Runs for every role, including roles with no new lists, so each role that is not yet an
		// owner is put in this root's all list.
		for (Map.Entry<String, JSONArray> entry : role2OrderLists.entrySet()) {
			doAddAllList(orderId, orderCreateTime, rootColumnId, entry.getKey(),
					jOrder);
		}

		String allOrderList = Helper.getMergeStr(rootColumnId, "all");
		if (!orderColumnLists.contains(allOrderList))
			orderColumnLists.add(allOrderList);
	}

	/**
	 * Matches the same rules as doOrderListDispatch but only adds rootColumnId + "_" + each
	 * allowed list id to orderColumnLists. It does no per-role filtering, makes no service calls,
	 * and never adds the all entry.
	 */
	protected void getOrderColumnList(JSONObject jOrder,
			JSONArray orderListDispatchRules, String rootColumnId,
			JSONObject jOrderRelatedList, Set<String> orderColumnLists)
			throws Exception {

		/* 获取订单各角色对应的值 */
		Map<String, JSONArray> role2OrderLists = OrderRelatedListUtils
				.getRoleValue2OrderList(jOrder, jOrderRelatedList, rootColumnId);
		if (role2OrderLists == null || role2OrderLists.size() == 0) {
			return;
		}

		JSONObject jOneRule = null;
		String sRule = null;
		List<JSONObject> checkOkRuleList = new Vector<JSONObject>();
		/* 分派规则判断，保存命中的规则 */
		int iOrderListDisRuleLength = orderListDispatchRules.length();
		for (int i = 0; i < iOrderListDisRuleLength; i++) {
			jOneRule = orderListDispatchRules.optJSONObject(i);
			if (jOneRule != null) {
				sRule = jOneRule.optString("rule");
				if (sRule != null && OrderRuleHelper.isMatch(jOrder, sRule)) {
					checkOkRuleList.add(jOneRule);
				}
			}
		}
		/* 算出规则命中后，可以进入的所有订单列表号 */
		JSONArray jCanAddOrderList = null;
		String addRuleKey;
		String oneOrderColumnListStr = null;
		for (JSONObject jOneRuleTemp : checkOkRuleList) {
			addRuleKey = OrderRuleUtils.getAdd2ListKey(rootColumnId);
			jCanAddOrderList = jOneRuleTemp.optJSONArray(addRuleKey);
			if (jCanAddOrderList == null) {
				continue;
			}
			int length = jCanAddOrderList.length();
			for (int i = 0; i < length; i++) {
				oneOrderColumnListStr = jCanAddOrderList.optString(i);
				if (StringUtils.isNotBlank(oneOrderColumnListStr)) {
					if (!orderColumnLists.contains(oneOrderColumnListStr)) {
						orderColumnLists.add(rootColumnId + "_"
								+ oneOrderColumnListStr);
					}
				}
			}
		}
	}

	/**
	 * Makes one add2List call per list id, in list order; an exception stops the remaining calls.
	 */
	protected void doAddList(String orderId, long orderCreateTime,
			String rootColumnId, String merId, List<String> needAddOrderLists)
			throws Exception {
		for (String addOrderListTemp : needAddOrderLists) {
			IsoneOrderEngine.orderService.add2List(orderId, orderCreateTime,
					merId, rootColumnId, addOrderListTemp);
		}
	}

	/**
	 * Calls deleteFromList once per list id, in list order.
	 */
	protected void doDeleteList(String orderId, long orderCreateTime,
			String rootColumnId, String merId, List<String> needDeleteOrderLists)
			throws Exception {
		for (String addOrderListTemp : needDeleteOrderLists) {
			IsoneOrderEngine.orderService.deleteFromList(orderId,
					orderCreateTime, merId, rootColumnId, addOrderListTemp);
		}
	}

	/**
	 * The owner list lives on the order, not per root, so once merId is recorded a later call with
	 * that merId adds nothing, whatever rootColumnId it passes. The new owner reaches storage only
	 * when the caller saves jOrder.
	 */
	protected void doAddAllList(String orderId, long orderCreateTime,
			String rootColumnId, String merId, JSONObject jOrder)
			throws Exception {
		List<String> orderOwners = OrderUtil.getOrderOwners(jOrder);
		if (!orderOwners.contains(merId)) {
			IsoneOrderEngine.orderService.add2List(orderId, orderCreateTime,
					merId, rootColumnId, "all");
			orderOwners.add(merId);
			OrderUtil.setOrderOwners(jOrder, orderOwners);
		}

	}
}

/*
 * Re-dispatches an existing order after it changes. The old column ids are grouped by root, so
 * each root's dispatch sees the list ids the order already had and sends only additions and
 * deletions. If update rules are missing, the call ends with nothing saved or queued. The order is
 * saved only when the new column set differs from the old one; otherwise it is only queued for
 * indexing.
 */
package net.taltevan.isone.modules.order.orderlistdispatchpolicy.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderOperateType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.orderlistdispatchpolicy.AbstractOrderListDispatch;
import net.taltevan.isone.modules.order.orderrule.OrderRelatedListUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 修改订单 分派策略ClassName: OrderListDispatchForUpdateOrder
 * 
 */
public class OrderListDispatchForUpdateOrder extends
		AbstractOrderListDispatch {

	@Override
	public void doDispatch(JSONObject jOrder, String userId) throws Exception {

		OrderType orderType = OrderUtil.getOrderType(jOrder);
		String merId = OrderUtil.getSellerId(jOrder);
		// 取出规则时需要将电影单及各渠道订单规则转化为common单规则
		OrderType ruleOrderType = orderType;
		if (orderType.equals(OrderType.movie)
				|| orderType.equals(OrderType.jingdong_common)
				|| orderType.equals(OrderType.suning_common)
				|| orderType.equals(OrderType.ccbshanrong_common)
				|| orderType.equals(OrderType.icbc_common)) {
			ruleOrderType = OrderType.common;
		}

		/* 获取订单列表分派规则 */
		JSONObject jOrderDispatchRule = IsoneOrderEngine.orderRule
				.getOrderListDispatchRule(merId, ruleOrderType,
						OrderOperateType.updateOrder);
		// An order type without update rules is left as it is, unlike the add policy, which
		// throws.
		if (jOrderDispatchRule == null) {
			return;
		}

		JSONArray jOrderListDispatchRule = jOrderDispatchRule
				.optJSONArray("values");
		if (jOrderListDispatchRule == null
				|| jOrderListDispatchRule.length() == 0) {
			return;
		}

		/* 获取订单相关列表信息 */
		JSONObject jOrderRelatedList = IsoneOrderEngine.orderRule
				.getOrderRelatedListPerOrderType(merId, ruleOrderType);
		/* 取根列表号集合 */
		JSONArray jOrderColumnArray = OrderRelatedListUtils
				.getOrderColumns(jOrderRelatedList);
		if (jOrderColumnArray == null || jOrderColumnArray.length() == 0) {
			throw new Exception("订单分派取不到分派订单栏目信息，请联系管理员...");
		}

		/* 取订单原所有栏目号，按根列表号分组 */
		Map<String, List<String>> pColumnId2OrderList = changeOrderColumnList2Map(OrderUtil
				.getOrderColumns_old(jOrder));
		/* 按各根列表号分派订单列表号 */
		Set<String> orderColumnLists = new HashSet<String>();
		String orderColumnTemp = null;
		int length = jOrderColumnArray.length();
		// Old columns such as ["r1_3", "r1_5", "r2_all"] were grouped as {r1: [3, 5], r2: [all]},
		// so each root gets its own old list ids. A root with no old columns gets null and is
		// handled like a new order, with additions only.
		for (int i = 0; i < length; i++) {
			orderColumnTemp = jOrderColumnArray.optString(i);
			if (StringUtils.isBlank(orderColumnTemp)) {
				continue;
			}
			/* 在订单原有的所有栏目中取出该根列表号下的列表，传入分派处理流程 */
			doOrderListDispatch(jOrder, jOrderListDispatchRule, orderColumnTemp,
					jOrderRelatedList, orderColumnLists,
					pColumnId2OrderList.get(orderColumnTemp));
		}
		// isEqualCollection ignores order but counts duplicates, so a set that matches the old
		// columns skips the save and only queues the order for indexing.
		if (!CollectionUtils.isEqualCollection(orderColumnLists,
				OrderUtil.getOrderColumns_old(jOrder))) {
			OrderUtil.setOrderColumns(jOrder, new Vector<String>(
					orderColumnLists));

			IsoneOrderEngine.orderService.updateOrder(
					OrderUtil.getOrderId(jOrder), jOrder, userId);
		} else {
			IsoneOrderEngine.orderService.addIndexingQue(OrderUtil.getOrderId(jOrder));
		}
	}

	/**
	 * Returns null, not an empty list, when no update rules exist. Unlike the add policy, it adds
	 * root + "_all" for every non-blank root, even where the order has no role values.
	 */
	@Override
	public List<String> getOrderColumnList(JSONObject jOrder) throws Exception {

		OrderType orderType = OrderUtil.getOrderType(jOrder);
		String merId = OrderUtil.getSellerId(jOrder);
		// 取出规则时需要将电影单及各渠道订单规则转化为common单规则
		OrderType ruleOrderType = orderType;
		if (orderType.equals(OrderType.movie)
				|| orderType.equals(OrderType.jingdong_common)
				|| orderType.equals(OrderType.suning_common)
				|| orderType.equals(OrderType.ccbshanrong_common)
				|| orderType.equals(OrderType.icbc_common)) {
			ruleOrderType = OrderType.common;
		}

		/* 获取订单列表分派规则 */
		JSONObject jOrderDispatchRule = IsoneOrderEngine.orderRule
				.getOrderListDispatchRule(merId, ruleOrderType,
						OrderOperateType.updateOrder);
		if (jOrderDispatchRule == null) {
			return null;
		}

		JSONArray jOrderListDispatchRule = jOrderDispatchRule
				.optJSONArray("values");
		if (jOrderListDispatchRule == null
				|| jOrderListDispatchRule.length() == 0) {
			return null;
		}

		/* 获取订单相关列表信息 */
		JSONObject jOrderRelatedList = IsoneOrderEngine.orderRule
				.getOrderRelatedListPerOrderType(merId, ruleOrderType);
		/* 取根列表号集合 */
		JSONArray jOrderColumnArray = OrderRelatedListUtils
				.getOrderColumns(jOrderRelatedList);
		if (jOrderColumnArray == null || jOrderColumnArray.length() == 0) {
			throw new Exception("订单分派取不到分派订单栏目信息，请联系管理员...");
		}

		/* 按各根列表号收集订单列表号 */
		Set<String> orderColumnLists = new HashSet<String>();
		String orderColumnTemp = null;
		int length = jOrderColumnArray.length();
		for (int i = 0; i < length; i++) {
			orderColumnTemp = jOrderColumnArray.optString(i);
			if (StringUtils.isBlank(orderColumnTemp)) {
				continue;
			}
			orderColumnLists.add(orderColumnTemp + "_all");
			getOrderColumnList(jOrder, jOrderListDispatchRule, orderColumnTemp,
					jOrderRelatedList, orderColumnLists);
		}
		
		return new ArrayList<String>(orderColumnLists);
	}
}

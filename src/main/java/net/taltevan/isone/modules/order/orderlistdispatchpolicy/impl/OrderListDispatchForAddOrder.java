/*
 * Dispatches a newly added order. doDispatch looks up the seller's addOrder rules and related-list
 * config, with movie and channel order types using the common rules. It runs doOrderListDispatch
 * for each non-blank root column id with no old lists, then stores the collected column ids on the
 * order and saves it. getOrderColumnList repeats the lookup but only collects and returns the
 * column ids.
 */
package net.taltevan.isone.modules.order.orderlistdispatchpolicy.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import net.taltevan.isone.modules.IsoneOrderEngine;
import net.taltevan.isone.modules.order.OrderUtil;
import net.taltevan.isone.modules.order.bean.OrderOperateType;
import net.taltevan.isone.modules.order.bean.OrderType;
import net.taltevan.isone.modules.order.orderlistdispatchpolicy.AbstractOrderListDispatch;
import net.taltevan.isone.modules.order.orderrule.OrderRelatedListUtils;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新增订单 分派策略ClassName: OrderListDispatchForAddOrder
 * 
 */
public class OrderListDispatchForAddOrder extends AbstractOrderListDispatch {

	@Override
	public void doDispatch(JSONObject jOrder, String userId) throws Exception {

		OrderType orderType = OrderUtil.getOrderType(jOrder);
		String merId = OrderUtil.getSellerId(jOrder);
		// 取出规则时需要将电影单及各渠道订单规则转化为common单规则
		OrderType ruleOrderType = orderType;
		// The rule lookup uses the common type for these types, but error messages still show the
		// order's own type description.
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
						OrderOperateType.addOrder);
		// Missing or empty rules are an error for a new order; the update policy instead returns
		// quietly.
		if (jOrderDispatchRule == null) {
			throw new Exception(orderType.getDesc() + "找不到业务规则，请联系管理员。");
		}

		JSONArray jOrderListDispatchRule = jOrderDispatchRule
				.optJSONArray("values");
		if (jOrderListDispatchRule == null
				|| jOrderListDispatchRule.length() == 0) {
			throw new Exception(orderType.getDesc() + "找不到业务规则，请联系管理员。");
		}

		/* 获取订单相关列表信息 */
		JSONObject jOrderRelatedList = IsoneOrderEngine.orderRule
				.getOrderRelatedListPerOrderType(merId, ruleOrderType);
		/* 取根列表号集合 */
		JSONArray jOrderColumnArray = OrderRelatedListUtils
				.getOrderColumns(jOrderRelatedList);
		if (jOrderColumnArray == null || jOrderColumnArray.length() == 0) {
			throw new Exception(orderType.getDesc() + "找不到分派订单栏目信息，请联系管理员。");
		}

		/* 按各根列表号分派订单列表号 */
		Set<String> orderColumnLists = new HashSet<String>();
		String orderColumnTemp = null;
		int length = jOrderColumnArray.length();
		for (int i = 0; i < length; i++) {
			orderColumnTemp = jOrderColumnArray.optString(i);
			if (StringUtils.isBlank(orderColumnTemp)) {
				continue;
			}
			// Passing null as the old list means only additions and all-list entries are sent to
			// the service.
			doOrderListDispatch(jOrder, jOrderListDispatchRule, orderColumnTemp,
					jOrderRelatedList, orderColumnLists,null);
		}

		// This must come after every root is dispatched, since all roots fill one set, and the
		// HashSet gives no fixed order. updateOrder also saves the owners that doAddAllList wrote
		// onto jOrder.
		OrderUtil.setOrderColumns(jOrder, new Vector<String>(orderColumnLists));

		IsoneOrderEngine.orderService.updateOrder(OrderUtil.getOrderId(jOrder),
				jOrder, userId);
	}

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
						OrderOperateType.addOrder);
		if (jOrderDispatchRule == null) {
			throw new Exception(orderType.getDesc() + "找不到业务规则，请联系管理员。");
		}

		JSONArray jOrderListDispatchRule = jOrderDispatchRule
				.optJSONArray("values");
		if (jOrderListDispatchRule == null
				|| jOrderListDispatchRule.length() == 0) {
			throw new Exception(orderType.getDesc() + "找不到业务规则，请联系管理员。");
		}

		/* 获取订单相关列表信息 */
		JSONObject jOrderRelatedList = IsoneOrderEngine.orderRule
				.getOrderRelatedListPerOrderType(merId, ruleOrderType);

		/* 取根列表号集合 */
		JSONArray jOrderColumnArray = OrderRelatedListUtils
				.getOrderColumns(jOrderRelatedList);
		if (jOrderColumnArray == null || jOrderColumnArray.length() == 0) {
			throw new Exception(orderType.getDesc() + "找不到分派订单栏目信息，请联系管理员。");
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
			getOrderColumnList(jOrder, jOrderListDispatchRule, orderColumnTemp,
					jOrderRelatedList, orderColumnLists);
		}
		// Returns a new list whose order follows the HashSet and is not fixed.
		return new ArrayList<String>(orderColumnLists);
	}
}

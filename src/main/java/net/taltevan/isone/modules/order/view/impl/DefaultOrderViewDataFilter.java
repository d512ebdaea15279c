/*
 * Sets the order-level edit flags for deleting price, adding items and updating pay records from
 * the order's orderSource, then may pass the order to a chained filter. The rule matches the item
 * filter: false for the importtaobao and importjingdong source names, and true for any other
 * value, including a missing one. The steps mutate and return the same JSON object, so a caller
 * may use either the argument or the result. When a chained filter is set, its output is what
 * doFilter returns, and it may change any flag written here.
 */
package net.taltevan.isone.modules.order.view.impl;

import net.taltevan.isone.modules.order.bean.OrderSource;
import net.taltevan.isone.modules.order.view.IOrderViewDataFilter;
import net.taltevan.isone.modules.order.view.OrderViewUtil;

import org.json.JSONObject;

public class DefaultOrderViewDataFilter implements IOrderViewDataFilter {
	/**
	 * Next filter in the chain, or null to stop after the three built-in steps.
	 */
	private IOrderViewDataFilter orderViewDataFilter;
	@Override
	public JSONObject doFilter(JSONObject jOrder) throws Exception {
		jOrder = doOrderDelPriceViewFilter(jOrder);
		jOrder = doOrderAddItemViewFilter(jOrder);
		jOrder = doOrderUpdatePayRecordViewFilter(jOrder);
		if(null !=orderViewDataFilter){
			return orderViewDataFilter.doFilter(jOrder);
		}
		return jOrder;
	}
	public JSONObject doOrderAddItemViewFilter(JSONObject jOrder) throws Exception {
		String orderSourceId = jOrder.optString("orderSource");
		if(orderSourceId.equals(OrderSource.importtaobao.name()) || orderSourceId.equals(OrderSource.importjingdong.name())){
			OrderViewUtil.setOrderAddItemEditFlag(jOrder,false);
		}else{
			OrderViewUtil.setOrderAddItemEditFlag(jOrder,true);
		}
		return jOrder;
	}
	public JSONObject doOrderUpdatePayRecordViewFilter(JSONObject jOrder) throws Exception {
		String orderSourceId = jOrder.optString("orderSource");
		if(orderSourceId.equals(OrderSource.importtaobao.name()) || orderSourceId.equals(OrderSource.importjingdong.name())){
			OrderViewUtil.setOrderUpdatePayRecordEditFlag(jOrder,false);
		}else{
			OrderViewUtil.setOrderUpdatePayRecordEditFlag(jOrder,true);
		}
		return jOrder;
	}
	public JSONObject doOrderDelPriceViewFilter(JSONObject jOrder)throws Exception{
		String orderSourceId = jOrder.optString("orderSource");
		if(orderSourceId.equals(OrderSource.importtaobao.name()) || orderSourceId.equals(OrderSource.importjingdong.name())){
			OrderViewUtil.setOrderDelPriceEditFlag(jOrder,false);
		}else{
			OrderViewUtil.setOrderDelPriceEditFlag(jOrder,true);
		}
		return jOrder;
	}
	public IOrderViewDataFilter getOrderViewDataFilter() {
		return orderViewDataFilter;
	}
	public void setOrderViewDataFilter(IOrderViewDataFilter orderViewDataFilter) {
		this.orderViewDataFilter = orderViewDataFilter;
	}

}

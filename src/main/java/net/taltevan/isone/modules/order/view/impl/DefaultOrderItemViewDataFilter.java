/*
 * Sets the three item-level edit flags on an order item from its parent order's orderSource, then
 * may hand the item to a chained filter. Each flag is false when orderSource equals the name of
 * OrderSource.importtaobao or importjingdong, and true otherwise. Items of orders from those two
 * sources are therefore locked for price, integral and amount, and all other items become
 * editable. The three steps write distinct keys, so their order does not change the result. The
 * chained filter runs last and its return value replaces the item, so it can override any flag set
 * here.
 */
package net.taltevan.isone.modules.order.view.impl;

import net.taltevan.isone.modules.order.bean.OrderSource;
import net.taltevan.isone.modules.order.view.IOrderItemViewDataFilter;
import net.taltevan.isone.modules.order.view.OrderItemViewUtil;

import org.json.JSONObject;

public class DefaultOrderItemViewDataFilter  implements IOrderItemViewDataFilter{
	/**
	 * Optional next filter in the chain. When it is null, doFilter returns the item as set here.
	 */
	IOrderItemViewDataFilter orderItemViewFilter;
	@Override
	public JSONObject doFilter(JSONObject jOrder, JSONObject jItem) throws Exception {
		jItem = doOrderItemPriceViewFilter(jOrder,jItem);
		jItem = doOrderItemIntegralViewFilter(jOrder,jItem);
		jItem = doOrderItemAmountViewFilter(jOrder,jItem);
		if(null!= orderItemViewFilter){
			return orderItemViewFilter.doFilter(jOrder, jItem);
		}
		return jItem;
	}
	public JSONObject doOrderItemPriceViewFilter(JSONObject jOrder, JSONObject jItem) throws Exception {
		// optString yields an empty string when orderSource is absent, which matches neither
		// import source, so the flag becomes true. The same holds in the two methods below.
		String orderSourceId = jOrder.optString("orderSource");
		if(orderSourceId.equals(OrderSource.importtaobao.name()) || orderSourceId.equals(OrderSource.importjingdong.name())){
			OrderItemViewUtil.setOrderItemPriceEditFlag(jItem,false);
			
		}else{
			OrderItemViewUtil.setOrderItemPriceEditFlag(jItem,true);
		}
		return jItem;
	}
	public JSONObject doOrderItemIntegralViewFilter(JSONObject jOrder, JSONObject jItem) throws Exception {
		String orderSourceId = jOrder.optString("orderSource");
		if(orderSourceId.equals(OrderSource.importtaobao.name()) || orderSourceId.equals(OrderSource.importjingdong.name())){
			OrderItemViewUtil.setOrderItemIntegralEditFlag(jItem,false);
			
		}else{
			OrderItemViewUtil.setOrderItemIntegralEditFlag(jItem,true);
		}
		return jItem;
	}
	public JSONObject doOrderItemAmountViewFilter(JSONObject jOrder, JSONObject jItem) throws Exception {
		String orderSourceId = jOrder.optString("orderSource");
		if(orderSourceId.equals(OrderSource.importtaobao.name()) || orderSourceId.equals(OrderSource.importjingdong.name())){
			OrderItemViewUtil.setOrderItemAmountEditFlag(jItem,false);
			
		}else{
			OrderItemViewUtil.setOrderItemAmountEditFlag(jItem,true);
		}
		return jItem;
	}
	public IOrderItemViewDataFilter getOrderItemViewFilter() {
		return orderItemViewFilter;
	}
	public void setOrderItemViewFilter(
			IOrderItemViewDataFilter orderItemViewFilter) {
		this.orderItemViewFilter = orderItemViewFilter;
	}
}

/*
 * Base class for a chain of unit-price reset steps. resetUnitPrice first runs the subclass's
 * resetItemsUnitPrice on the order. It then passes the same order object, already changed, to the
 * optional next step. Each step therefore sees the prices the step before it left.
 */
package net.taltevan.isone.modules.order.resetitemunitprice.impl;

import net.taltevan.isone.modules.order.resetitemunitprice.IResetUnitPrice;

import org.json.JSONObject;

public abstract class AbstractResetUnitPrice implements IResetUnitPrice {
	
	IResetUnitPrice otherResetUnitPriceService;

	abstract public void resetItemsUnitPrice(JSONObject jOrder) throws Exception ;

	@Override
	public void resetUnitPrice(JSONObject jOrder) throws Exception {
		resetItemsUnitPrice(jOrder);
		//重新计算商品单价后，再交给下一个重置服务继续处理
		if (null != otherResetUnitPriceService){
			otherResetUnitPriceService.resetUnitPrice(jOrder);
		}
	}

	public IResetUnitPrice getOtherResetUnitPriceService() {
		return otherResetUnitPriceService;
	}

	public void setOtherResetUnitPriceService(
			IResetUnitPrice otherResetUnitPriceService) {
		this.otherResetUnitPriceService = otherResetUnitPriceService;
	}
	
	
}

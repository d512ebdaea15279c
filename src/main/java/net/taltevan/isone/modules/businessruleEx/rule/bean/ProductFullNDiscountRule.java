/*
 * Buy-flow rule bean carrying a list of discount ranges, identified through getType by the fixed
 * code "pfnds".
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.List;

public class ProductFullNDiscountRule extends GeneralBuyFlowRule {

	List<DiscountRange> discounts;

	public List<DiscountRange> getDiscounts() {
		return discounts;
	}

	public void setDiscounts(List<DiscountRange> discounts) {
		this.discounts = discounts;
	}

	@Override
	public String getType() {
		return "pfnds";
	}
}

/*
 * Order-level card-giving rule with type code OGC; isProductRule is fixed at false.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

public  class OrderGiveCardRule extends OrderCardRule {

	@Override
	public String getType() {
		return "OGC";
	}
	@Override
	public boolean isProductRule() {
		return false;
	}

}

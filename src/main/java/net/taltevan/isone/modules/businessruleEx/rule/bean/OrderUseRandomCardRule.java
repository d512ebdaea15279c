/*
 * Random-card-use variant of OrderGiveCardRule with type code OURC; isProductRule is fixed at
 * false.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

public  class OrderUseRandomCardRule extends OrderGiveCardRule {

	@Override
	public String getType() {
		return "OURC";
	}

	@Override
	public boolean isProductRule() {
		return false;
	}
	

}

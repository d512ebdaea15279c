/*
 * Card rule variant that differs only in its type code "pgc".
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

public class ProductGiveCardRule extends ProductCardRule {

	@Override
	public String getType() {
		return "pgc";
	}

}

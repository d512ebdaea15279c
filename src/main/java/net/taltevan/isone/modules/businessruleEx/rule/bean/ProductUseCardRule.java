/*
 * Card rule variant that differs only in its type code "puc".
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

/**
 * 商品规则下的 【使用卡】
 * 
 */
public class ProductUseCardRule extends ProductCardRule {

	@Override
	public String getType() {
		return "puc";
	}

}

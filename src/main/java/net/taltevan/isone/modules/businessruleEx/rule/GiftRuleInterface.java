/*
 * Contract for rules that expose their gift items as Present entries; OrderPresentRule implements
 * it.
 */
package net.taltevan.isone.modules.businessruleEx.rule;

import java.util.List;

import net.taltevan.isone.modules.businessruleEx.rule.bean.Present;

/**
 * 包含赠送规则的商品列表
 */
public interface GiftRuleInterface {
	public List<Present> getPresentProducts();
}

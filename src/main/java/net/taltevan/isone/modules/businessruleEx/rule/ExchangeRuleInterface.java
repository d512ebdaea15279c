/*
 * Contract for rules that expose the products offered at a reduced exchange price, as a list of
 * Present entries.
 */
package net.taltevan.isone.modules.businessruleEx.rule;

import java.util.List;

import net.taltevan.isone.modules.businessruleEx.rule.bean.Present;

/**
 * 包含换购规则的商品列表
 */
public interface ExchangeRuleInterface {
    public List<Present> getLowPriceBuyProducts();
}

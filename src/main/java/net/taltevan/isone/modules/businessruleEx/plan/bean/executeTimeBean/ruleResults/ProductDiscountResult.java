/*
 * A product-level discount result that adds nothing to DiscountResult's state or behavior.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults;

public class ProductDiscountResult  extends DiscountResult{
}

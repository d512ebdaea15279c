/*
 * Order-level discount rule with type code ods. Its Range list gives tiered discounts, as in the
 * field note's list of rates.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.List;

/**
 * 满百订单总金额打8折        100 这里就是rang.beginAmount，这种用于发散
 *
 */
public class OrderDiscountRule extends GeneralOrderBuyFlowRule {
    /**
     * A free string; the parent's RangeType constants name its possible values, and nothing checks
     * them here.
     */
    String rangeType;  //range类型，分为按金额作订单项目，按折扣参与。
    List<Range> discounts; //折扣列表, 可以是 [0, 0.90, 0.80, 0.60]

	public List<Range> getDiscounts() {
		return discounts;
	}

	public void setDiscounts(List<Range> discounts) {
		this.discounts = discounts;
	}

	public String getRangeType() {
		return rangeType;
	}

	public void setRangeType(String rangeType) {
		this.rangeType = rangeType;
	}
	@Override
	public String getType() {
		return "ods";
	}
	@Override
	public boolean isProductRule() {
		return false;
	}

}

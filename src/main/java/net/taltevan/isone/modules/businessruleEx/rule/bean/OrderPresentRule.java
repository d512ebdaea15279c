/*
 * Order-level gift rule with type code opr that implements GiftRuleInterface. presentProducts
 * lists the gifts with their amounts, and ranges holds the thresholds. rangeType says whether
 * thresholds go by price or by amount.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.List;

import net.taltevan.isone.modules.businessruleEx.rule.GiftRuleInterface;

public class OrderPresentRule extends GeneralOrderBuyFlowRule implements GiftRuleInterface {

   /**
    * These hide the same-named constants of GeneralBuyFlowRule. The strings are equal, so either
    * class gives the same value.
    */
   public static final String RangeType_ByPrice="byPrice";
   public static final String RangeType_ByAmount="byAmount";
	
    List<Present> presentProducts; //赠品，可以是商品，优惠卷等等
    List<Range> ranges;
    String rangeType;

	public String getRangeType() {
		return rangeType;
	}

	public void setRangeType(String rangeType) {
		this.rangeType = rangeType;
	}

	@Override
	public String getType() {
		return "opr";
	}

	/**
	 * Returns the stored list itself, so a caller's changes to it show up in this rule.
	 */
	@Override
	public List<Present> getPresentProducts() {
		return presentProducts;
	}

	public void setPresentProducts(List<Present> presentProducts) {
		this.presentProducts = presentProducts;
	}

	public List<Range> getRanges() {
		return ranges;
	}

	public void setRanges(List<Range> ranges) {
		this.ranges = ranges;
	}

	@Override
	public boolean isProductRule() {
		return false;
	}
    


}

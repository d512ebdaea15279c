/*
 * Holds the data of a buy-flow rule: included and excluded region lists and a list of ranges. Each
 * is set and read through plain accessors with no copying or checks, and getType names the rule's
 * kind by the fixed code "pdf".
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.List;

public class ProductDeliveryFeeRule extends GeneralBuyFlowRule {
	List<GeneralObject> includedRegions;
	List<GeneralObject> excludedRegions;
	List<Range> discounts;

	public List<GeneralObject> getIncludedRegions() {
		return includedRegions;
	}

	public void setIncludedRegions(List<GeneralObject> includedRegions) {
		this.includedRegions = includedRegions;
	}

	public List<GeneralObject> getExcludedRegions() {
		return excludedRegions;
	}

	public void setExcludedRegions(List<GeneralObject> excludedRegions) {
		this.excludedRegions = excludedRegions;
	}

	public List<Range> getDiscounts() {
		return discounts;
	}

	public void setDiscounts(List<Range> discounts) {
		this.discounts = discounts;
	}

	@Override
	public String getType() {
		return "pdf";
	}

}

/*
 * Order-level delivery-fee rule with type code odf. The region lists narrow where it applies, and
 * per the field note an empty included list means all regions. discounts holds Range entries for
 * first-weight and additional-weight pricing bands.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.List;

public class OrderDeliveryFeeRule extends GeneralOrderBuyFlowRule {
    List<GeneralObject> includedRegions; //包括的地区，为空表示所有地区
    List<GeneralObject> excludedRegions; //排除的地区
    List<Range> discounts;  //首重、续重的计价区间
	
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
		return "odf";
	}
	/**
	 * Fixed at false, so setProductRule has no effect on what this reports.
	 */
	@Override
	public boolean isProductRule() {
		return false;
	}

}

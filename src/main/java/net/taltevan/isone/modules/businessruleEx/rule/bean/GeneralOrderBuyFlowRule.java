/*
 * Adds order-level options to GeneralBuyFlowRule: whether products carrying gifts and the gifts'
 * price count, and whether amounts paid by card or by points count. crossMerchant says whether the
 * rule spans merchants.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

public class GeneralOrderBuyFlowRule extends GeneralBuyFlowRule {
	boolean includeProductWithPresent;
	boolean includePresentPrice;
	/**
	 * The card and point flags default to true and the gift flags to false, so only card- and
	 * point-paid amounts count unless changed.
	 */
	boolean includeUsedCardPrice= true;
	boolean includeUsedPointPrice= true;
	/**
	 * This field hides the parent's field of the same name. The overridden accessors below read
	 * and write only this copy, so the parent field stays at its own default of true.
	 */
	boolean displayInProductDetail = true;
	boolean crossMerchant = false;  //是否跨商家
	

	public boolean isCrossMerchant() {
		return crossMerchant;
	}
	public void setCrossMerchant(boolean crossMerchant) {
		this.crossMerchant = crossMerchant;
	}
    public boolean isIncludeProductWithPresent() {
		return includeProductWithPresent;
	}
	public void setIncludeProductWithPresent(boolean includeProductWithPresent) {
		this.includeProductWithPresent = includeProductWithPresent;
	}
	public boolean isIncludePresentPrice() {
		return includePresentPrice;
	}
	public void setIncludePresentPrice(boolean includePresentPrice) {
		this.includePresentPrice = includePresentPrice;
	}
	public boolean isIncludeUsedCardPrice() {
		return includeUsedCardPrice;
	}
	public void setIncludeUsedCardPrice(boolean includeUsedCardPrice) {
		this.includeUsedCardPrice = includeUsedCardPrice;
	}
	public boolean isIncludeUsedPointPrice() {
		return includeUsedPointPrice;
	}
	public void setIncludeUsedPointPrice(boolean includeUsedPointPrice) {
		this.includeUsedPointPrice = includeUsedPointPrice;
	}
	@Override
	public boolean isDisplayInProductDetail() {
		return displayInProductDetail;
	}
	@Override
	public void setDisplayInProductDetail(boolean displayInProductDetail) {
		this.displayInProductDetail = displayInProductDetail;
	}




}

/*
 * Common settings for purchase-flow rules: included and excluded products and categories,
 * qualifying user groups and collections, a minimum spend, and flags for special-priced or
 * combined products. Order-level subclasses override isProductRule to return false. Product-level
 * rules such as HighPointRule keep the default true. Each category list is a list of lists, each
 * inner list holding GeneralObject entries.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.math.BigDecimal;
import java.util.List;

/**
 *  包括越来越多的行为
 */
public class GeneralBuyFlowRule extends BusinessRule {
	/**
	 * The RangeType values for the rangeType fields of subclasses. OrderPresentRule declares its
	 * own byPrice and byAmount with equal strings, which hide these two; only byDiscount comes
	 * from here alone.
	 */
	public static final String RangeType_ByPrice="byPrice";
	public static final String RangeType_ByDiscount="byDiscount";
	public static final String RangeType_ByAmount="byAmount";
    List<GeneralObject> includedProducts; //包括的商品，为空表示所有商品
    /**
     * Per the field notes, an empty included list means every product or category is allowed, and
     * the excluded lists narrow that set.
     */
    List<List<GeneralObject>> includedCategories; //包括的商品分类，为空表示所有分类

    List<GeneralObject> excludedProducts; //排除的商品
    List<List<GeneralObject>> excludedCategories; //排除的商品分类
    /**
     * GeneralOrderBuyFlowRule declares its own field of this name and overrides both accessors, so
     * for those objects this field stays true whatever the setter is given.
     */
    boolean displayInProductDetail = true;

    /**
     * Order subclasses override isProductRule to return a constant false, so setProductRule(true)
     * on them changes this field but not what the getter reports.
     */
    boolean isProductRule = true;   //是否是商品级别
    BigDecimal minCost;     //最小消费         面膜满100获赠：注册会员、普通会员、资深会员、代理店主、首席经销商、月VIP经销商、季VIP经销商、年VIP经销商

    /**
     * Both flags are primitive booleans that default to false, which keeps special-priced and
     * combined products out unless enabled.
     */
    boolean specialPricedProductOk;   //此规则的商品是否可以包括未定价的商品或者特价商品等
    boolean combinedProductOk;         //此规则的商品是否可以包括组合商品. 组合商品是复合规则中商品还是不要的问题

    List<GeneralObject> includedUserGroups; //包括这些用户组，为空表示所有分类
    List<GeneralObject> includedUserCollections; //包括这些用户分组，为空表示所有分类
    /**
     * Defaults to false, so a rule does not exclude other order rules unless set.
     */
    boolean excludeOtherOrderRule;//排除其它的订单仅规则（假设订单仅有N类）


    public boolean isProductRule() {
        return isProductRule;
    }

    public void setProductRule(boolean productRule) {
        isProductRule = productRule;
    }

    public boolean isExcludeOtherOrderRule() {
        return excludeOtherOrderRule;
    }

    public void setExcludeOtherOrderRule(boolean excludeOtherOrderRule) {
        this.excludeOtherOrderRule = excludeOtherOrderRule;
    }

    public List<GeneralObject> getIncludedUserGroups() {
        return includedUserGroups;
    }

    public void setIncludedUserGroups(List<GeneralObject> includeUserGroups) {
        this.includedUserGroups = includeUserGroups;
    }

    public List<GeneralObject> getIncludedUserCollections() {
        return includedUserCollections;
    }

    public void setIncludedUserCollections(List<GeneralObject> includedUserCollections) {
        this.includedUserCollections = includedUserCollections;
    }

    public List<GeneralObject> getIncludedProducts() {
        return includedProducts;
    }

    public void setIncludedProducts(List<GeneralObject> includedProducts) {
        this.includedProducts = includedProducts;
    }

    public List<GeneralObject> getExcludedProducts() {
        return excludedProducts;
    }

    public void setExcludedProducts(List<GeneralObject> excludedProducts) {
        this.excludedProducts = excludedProducts;
    }

    public List<List<GeneralObject>> getIncludedCategories() {
        return includedCategories;
    }

    public void setIncludedCategories(List<List<GeneralObject>> includedCategories) {
        this.includedCategories = includedCategories;
    }

    public List<List<GeneralObject>> getExcludedCategories() {
        return excludedCategories;
    }

    public void setExcludedCategories(List<List<GeneralObject>> excludedCategories) {
        this.excludedCategories = excludedCategories;
    }

    public boolean isSpecialPricedProductOk() {
        return specialPricedProductOk;
    }

    public void setSpecialPricedProductOk(boolean specialPricedProductOk) {
        this.specialPricedProductOk = specialPricedProductOk;
    }

    public boolean isCombinedProductOk() {
        return combinedProductOk;
    }

    public void setCombinedProductOk(boolean combinedProductOk) {
        this.combinedProductOk = combinedProductOk;
    }

    public BigDecimal getMinCost() {
        return minCost;
    }

    public void setMinCost(BigDecimal minCost) {
        this.minCost = minCost;
    }

    public boolean isDisplayInProductDetail() {
        return displayInProductDetail;
    }

    public void setDisplayInProductDetail(boolean displayInProductDetail) {
        this.displayInProductDetail = displayInProductDetail;
    }
}

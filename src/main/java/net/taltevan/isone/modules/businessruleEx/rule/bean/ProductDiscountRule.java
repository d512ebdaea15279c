/*
 * A product buy flow rule that holds a rangeType string and a list of Range tiers, with the type
 * code pds.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.List;

/**
 * 商品折扣/满减: discounts by the item's amount, read by rangeType.
 */
public class ProductDiscountRule extends GeneralBuyFlowRule {
    String rangeType;
    /**
     * Each Range holds a begin amount, an end amount and the amount that tier gives.
     */
    List<Range> discounts;

    public String getRangeType() {
        return rangeType;
    }

    public void setRangeType(String rangeType) {
        this.rangeType = rangeType;
    }

    public List<Range> getDiscounts() {
        return discounts;
    }

    public void setDiscounts(List<Range> discounts) {
        this.discounts = discounts;
    }

    @Override
    public String getType() {
        return "pds";
    }
}

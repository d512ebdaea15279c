/*
 * A product buy flow rule that holds a rangeType string and a list of DiscountRange tiers rather
 * than Range, with the type code pnds.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.List;

/**
 * 第N件优惠: the N-th piece of an item is discounted.
 */
public class ProductNDiscountRule extends GeneralBuyFlowRule {
    String rangeType;
    /**
     * Null until set; the getter hands back the stored list itself.
     */
    List<DiscountRange> discounts;

    public String getRangeType() {
        return rangeType;
    }

    public void setRangeType(String rangeType) {
        this.rangeType = rangeType;
    }

    public List<DiscountRange> getDiscounts() {
        return discounts;
    }

    public void setDiscounts(List<DiscountRange> discounts) {
        this.discounts = discounts;
    }

    @Override
    public String getType() {
        return "pnds";
    }
}

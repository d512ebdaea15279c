/*
 * A product buy flow rule that also implements GiftRuleInterface, so code that handles gift rules
 * through that interface can take it. It holds a rangeType string, Range tiers and the Present
 * entries to give, with the type code ppr.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.List;

import net.taltevan.isone.modules.businessruleEx.rule.GiftRuleInterface;

/**
 * 商品赠品: presents by the item's amount ranges.
 */
public class ProductPresentRule extends GeneralBuyFlowRule implements GiftRuleInterface {
    String rangeType;
    List<Range> ranges;
    /**
     * Null until set; the entries are Present objects, as in the low-price buy rules.
     */
    List<Present> presentProducts;

    public String getRangeType() {
        return rangeType;
    }

    public void setRangeType(String rangeType) {
        this.rangeType = rangeType;
    }

    public List<Range> getRanges() {
        return ranges;
    }

    public void setRanges(List<Range> ranges) {
        this.ranges = ranges;
    }

    public List<Present> getPresentProducts() {
        return presentProducts;
    }

    public void setPresentProducts(List<Present> presentProducts) {
        this.presentProducts = presentProducts;
    }

    @Override
    public String getType() {
        return "ppr";
    }
}

/*
 * A product buy flow rule with the same lowType, ranges and low-price product list as the
 * order-level rule, plus a rangeType string. Its type code is plpbr.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.List;

/**
 * 商品换购: products bought at a low price by the item's amount ranges.
 */
public class ProductLowPriceBuyRule extends GeneralBuyFlowRule {
    /**
     * Kept as a raw string; this bean does not check its value.
     */
    String rangeType;
    String lowType;
    List<Range> ranges;
    /**
     * Null until set; the getter returns the stored list, not a copy.
     */
    List<Present> lowPriceBuyProducts;

    public String getRangeType() {
        return rangeType;
    }

    public void setRangeType(String rangeType) {
        this.rangeType = rangeType;
    }

    public String getLowType() {
        return lowType;
    }

    public void setLowType(String lowType) {
        this.lowType = lowType;
    }

    public List<Range> getRanges() {
        return ranges;
    }

    public void setRanges(List<Range> ranges) {
        this.ranges = ranges;
    }

    public List<Present> getLowPriceBuyProducts() {
        return lowPriceBuyProducts;
    }

    public void setLowPriceBuyProducts(List<Present> lowPriceBuyProducts) {
        this.lowPriceBuyProducts = lowPriceBuyProducts;
    }

    @Override
    public String getType() {
        return "plpbr";
    }
}

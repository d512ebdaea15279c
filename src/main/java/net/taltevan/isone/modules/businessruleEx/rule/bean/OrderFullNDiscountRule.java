/*
 * Order-level spend-N-take-M-off rule with type code ofnds, holding DiscountRange tiers. For
 * example, a tier with theN 100 and amount 20 takes 20 off once spend reaches 100.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.List;

/**
 *  把优惠规则 按满 N元 减法比较好理解
 */
public class OrderFullNDiscountRule  extends GeneralOrderBuyFlowRule{
    List<DiscountRange> discounts;   // FORMAT 满N 减 M

    public List<DiscountRange> getDiscounts() {
        return discounts;
    }

    public void setDiscounts(List<DiscountRange> discounts) {
        this.discounts = discounts;
    }

    @Override
    public String getType() {
        return "ofnds";
    }
    @Override
    public boolean isProductRule() {
        return false;
    }


}

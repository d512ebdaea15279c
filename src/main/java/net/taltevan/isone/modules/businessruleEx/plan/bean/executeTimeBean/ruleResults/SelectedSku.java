/*
 * A plain record of one choice a buyer made under a rule: the rule id, the product and sku picked,
 * and how many.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults;

/**
 * A sku the buyer chose for a rule (a present or a low-price buy).
 */
public class SelectedSku {
    String ruleId;
    String productId;
    String skuId;
    /**
     * A primitive long, so the count reads 0 when it was never set.
     */
    long number;

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }
}

/*
 * Collects the rule results of one buy flow: product-level results go into one flat list and are
 * also kept per purchase item, while order-level results go into a separate flat list. Both set
 * methods append rather than replace, so repeated calls accumulate results.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.planResults;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;

public class BuyFlowPlanResult extends net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.planResults.PlanResult {
    List<RuleResult> productRuleResult;
    List<RuleResult> orderRuleResult;

    /**
     * Maps an item id to the very list passed to setProductRuleResult. A second call with the same
     * id replaces this entry, while the flat list keeps the earlier results as well.
     */
    ConcurrentHashMap<String,List<RuleResult>> item2Results=new ConcurrentHashMap<>();

    public BuyFlowPlanResult() {
        this.productRuleResult = new ArrayList<RuleResult>();
        this.orderRuleResult = new ArrayList<RuleResult>();
    }

    public List<RuleResult> getProductRuleResult() {
        return productRuleResult;
    }

    public void setProductRuleResult(String itemId,List<RuleResult> productRuleResult) {
        this.productRuleResult.addAll(productRuleResult);
        item2Results.put(itemId,productRuleResult);
    }

    public List<RuleResult> getOrderRuleResult() {
        return orderRuleResult;
    }

    public void setOrderRuleResult(List<RuleResult> orderRuleResult) {
        this.orderRuleResult.addAll(orderRuleResult);
    }

    /***
     * 按购买条目取得该条目的规则结果
     */
    public List<RuleResult> getListResultsByItem(String itemId) {
        // Null when no results were stored for this item id.
        return item2Results.get(itemId);
    }
}

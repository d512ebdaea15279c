/*
 * A rule plan for the buyer's shopping flow. It keeps rules in two scopes, product and order, and
 * each scope has a list of GeneralObject entries plus a list of full BusinessRule beans. The
 * getters return the stored lists themselves, and each list is null until it is set.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean;

import java.util.List;

import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;

public class BuyFlowPlan extends BusinessRulePlan {
    /**
     * Product-scope rule entries, held as GeneralObject values rather than BusinessRule beans.
     */
    List<GeneralObject> productRules;
    /**
     * Order-scope rule entries, in the same form as productRules.
     */
    List<GeneralObject> orderRules;
    //订单可用规则列表
    List<BusinessRule> orderAvailableRules;
    //商品可用规则列表
    List<BusinessRule> productAvailableRules;
    public List<GeneralObject> getProductRules() {
        return productRules;
    }

    public void setProductRules(List<GeneralObject> productRules) {
        this.productRules = productRules;
    }

    public List<GeneralObject> getOrderRules() {
        return orderRules;
    }

    public void setOrderRules(List<GeneralObject> orderRules) {
        this.orderRules = orderRules;
    }

    public List<BusinessRule> getOrderAvailableRules() {
        return orderAvailableRules;
    }

    public void setOrderAvailableRules(List<BusinessRule> orderAvailableRules) {
        this.orderAvailableRules = orderAvailableRules;
    }

    public List<BusinessRule> getProductAvailableRules() {
        return productAvailableRules;
    }

    public void setProductAvailableRules(List<BusinessRule> productAvailableRules) {
        this.productAvailableRules = productAvailableRules;
    }
}

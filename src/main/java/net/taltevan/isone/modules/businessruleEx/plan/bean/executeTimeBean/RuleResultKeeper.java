/*
 * Gathers the state of a rule run in one mutable holder: results of the rules that took part, the
 * rules and results offered to the user, free and low-price presents, the user's choices of rules,
 * presents, cards and SKUs, and the card records given out. The result, offer and present lists
 * start as empty ArrayLists, so code can add to them without a null check, while each user-choice
 * field and giveCards start null until set. Getters hand out the live lists and setters swap in
 * the caller's list, so both sides share the same instance.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.Card;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.CardRecord;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.SelectedSku;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;

public class RuleResultKeeper{
    /**
     * Setting this list to null through setExecutedRuleResults drops the empty default, and later
     * adds through the getter would then throw.
     */
    List<RuleResult> executedRuleResults =  new ArrayList<RuleResult>();    //所有参与运行活动的结果信息。

    //---------------------------------------The following is available rules : need user choose-------------------------------
    List<BusinessRule> availableRules =  new ArrayList<BusinessRule>();      //前台显示出来的活动列表。
    /**
     * Kept apart from availableRules; nothing here moves a rule from one list to the other.
     */
    List<BusinessRule> orderAvailableRules =  new ArrayList<BusinessRule>();

    List<RuleResult>  availableRuleResults =  new ArrayList<RuleResult>(); //界面上显示出来的 活动列表的 计算结果，每个活动对应一个元素；

    //--------------------------Present: include Low Price Present & Free Present -------------------
    List<PresentRecord>   lowPricePresents =  new ArrayList<PresentRecord>();
    List<PresentRecord>   freePresents =  new ArrayList<PresentRecord>();      //免费赠品列表

    //---------------The following is user selected
    List<String>          userSelectedRuleIds;
    /**
     * userSelectedRuleIds and userDeniedRuleIds are separate lists, and nothing here keeps them
     * disjoint, so the code that reads them decides what an id found in both means.
     */
    List<String>          userDeniedRuleIds;

    /**
     * Both lists start null, unlike lowPricePresents and freePresents, so a reader has to check
     * for null before iterating.
     */
    List<PresentRecord>  userSelectedPresents;
    List<PresentRecord>  userSelectedLowPricePresents;

    /**
     * Null until set; no card list is created here.
     */
    List<Card>  usedCards;
    List<SelectedSku> userSelectedSku;//用户已经选择过的具体的sku对象
    /*
    记录 选中的 订单活动规则的id。
     */
    String selectedOrderRuleId;
    /*
     产品 赠送 优惠券的信息。
     */
    List<CardRecord> giveCards;

    /**
     * Returns the stored list itself, so adding to the returned list changes this keeper's
     * contents.
     */
    public List<BusinessRule> getOrderAvailableRules() {
        return orderAvailableRules;
    }

    public void setOrderAvailableRules(List<BusinessRule> orderAvailableRules) {
        this.orderAvailableRules = orderAvailableRules;
    }

    public String getSelectedOrderRuleId() {
        return selectedOrderRuleId;
    }

    public void setSelectedOrderRuleId(String selectedOrderRuleId) {
        this.selectedOrderRuleId = selectedOrderRuleId;
    }

    public List<SelectedSku> getUserSelectedSku() {
        return userSelectedSku;
    }

    public void setUserSelectedSku(List<SelectedSku> userSelectedSku) {
        this.userSelectedSku = userSelectedSku;
    }

    public List<CardRecord> getGiveCards() {
        return giveCards;
    }

    public void setGiveCards(List<CardRecord> giveCards) {
        this.giveCards = giveCards;
    }

    public List<Card> getUsedCards() {
        return usedCards;
    }

    public void setUsedCards(List<Card> usedCards) {
        this.usedCards = usedCards;
    }

    public List<PresentRecord> getFreePresents() {
        return freePresents;
    }

    public void setFreePresents(List<PresentRecord> freePresents) {
        this.freePresents = freePresents;
    }

    public List<RuleResult> getExecutedRuleResults() {
        return executedRuleResults;
    }

    public void setExecutedRuleResults(List<RuleResult> executedRuleResults) {
        this.executedRuleResults = executedRuleResults;
    }

    public List<BusinessRule> getAvailableRules() {
        return availableRules;
    }

    public void setAvailableRules(List<BusinessRule> availableRules) {
        this.availableRules = availableRules;
    }

    public List<RuleResult> getAvailableRuleResults() {
        return availableRuleResults;
    }

    public void setAvailableRuleResults(List<RuleResult> availableRuleResults) {
        this.availableRuleResults = availableRuleResults;
    }



    public List<PresentRecord> getLowPricePresents() {
        return lowPricePresents;
    }

    public void setLowPricePresents(List<PresentRecord> lowPricePresents) {
        this.lowPricePresents = lowPricePresents;
    }




    public List<String> getUserSelectedRuleIds() {
        return userSelectedRuleIds;
    }

    public void setUserSelectedRuleIds(List<String> userSelectedRuleIds) {
        this.userSelectedRuleIds = userSelectedRuleIds;
    }

    public List<String> getUserDeniedRuleIds() {
        return userDeniedRuleIds;
    }

    public void setUserDeniedRuleIds(List<String> userDeniedRuleIds) {
        this.userDeniedRuleIds = userDeniedRuleIds;
    }

    public List<PresentRecord> getUserSelectedPresents() {
        return userSelectedPresents;
    }

    public void setUserSelectedPresents(List<PresentRecord> userSelectedPresents) {
        this.userSelectedPresents = userSelectedPresents;
    }

    public List<PresentRecord> getUserSelectedLowPricePresents() {
        return userSelectedLowPricePresents;
    }

    public void setUserSelectedLowPricePresents(List<PresentRecord> userSelectedLowPricePresents) {
        this.userSelectedLowPricePresents = userSelectedLowPricePresents;
    }
}

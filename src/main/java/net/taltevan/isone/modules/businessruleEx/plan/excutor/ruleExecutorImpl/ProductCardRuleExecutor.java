/*
 * Gives cards for a single bought item. getRuleResults builds the card records a product card rule
 * offers, priced on the item's total pay price. applyRuleResult keeps the non-recommended ones,
 * tags them with the item and the rule, and attaches them to the item. The list overload returns
 * null, so this rule only acts per item.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.CardRecord;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.GiveCardResult;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralBuyFlowRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductCardRule;

public class ProductCardRuleExecutor extends GeneralCardRuleExecutor implements IRuleExecutor {

    public RuleResult getRuleResults(BuyOrderOrCart oc, BuyItem item, BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule) throws Exception {


        ProductCardRule r = (ProductCardRule) rule;

        GiveCardResult result = new GiveCardResult();
        result.setType(rule.getType());
        result.setRuleId(rule.getId());
        result.setSkuId(item.getSkuId());
        result.setProductId(item.getProductId());
        // No minimum-cost check happens here; it is done only in applyRuleResult.
        result.setGiveCards(getCardRecords(oc, plan, merchantId, userId, r.getCardRanges(), item.getTotalPayPrice()));
        result.setNeedUserAction(false);
        result.setRule(rule);

        return result;
    }

    public RuleResult applyRuleResult(BuyOrderOrCart oc, BuyItem item, BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule) throws Exception {

        GiveCardResult result = (GiveCardResult) getRuleResults(oc, item, plan, merchantId, userId, rule);

        // 不再显示推荐的卡.
        List<CardRecord> giveCards = new ArrayList<CardRecord>();
        for (CardRecord rec : result.getGiveCards()) {
            if( !rec.isRecommend() ){
                // Records are tagged before the minimum-cost check, so they are changed even when
                // they end up not attached to the item.
                rec.setItemIds(item.getItemId());
                rec.setRuleType(rule.getType());
                rec.setErpPromotionId(rule.getErpPromotionId());
                giveCards.add(rec);
            }
        }

        if(giveCards == null || giveCards.size() == 0){
            // An empty selection marks the result impossible but does not return, so the checks
            // below still run.
            result.setImpossible(true);
        }

        // Below the minimum cost the item keeps its existing cards unchanged.
        if (!checkMinCost(item, (GeneralBuyFlowRule) rule)) {
            result.setImpossible(true);
            return result;
        }

        if (item.getGiveCards() != null) {
            // New cards come first, followed by cards the item already had from other rules.
            giveCards.addAll(item.getGiveCards());
        }
        item.setGiveCards(giveCards);

        return result;
    }

    public RuleResult applyRuleResult(BuyOrderOrCart oc, List<BuyItem> items, BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule) throws Exception {
        return null;
    }

}

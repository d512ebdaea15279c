/*
 * Offers extra products, at a low price or free, when an item reaches a quantity tier or a money
 * tier. getRuleResults picks the measure by range type and finds tiers through the inherited
 * getAmount. It takes the gift count from a reached tier, writes buy-more hints for tiers not yet
 * reached, and lists the available presents through the inherited convert. applyRuleResult then
 * handles two cases. It either attaches a single free present with the full count, or shares the
 * count among the user's earlier selections for this rule. In the second case it records what is
 * left and appends the records built by getPresentRecords to the item's low-price presents.
 * getPresent matches selections to available presents by product id.
 */
package net.taltevan.isone.modules.businessruleEx.plan.excutor.ruleExecutorImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.bean.BuyFlowPlan;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyItem;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.BuyOrderOrCart;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.PresentRecord;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults.LowPriceBuytResult;
import net.taltevan.isone.modules.businessruleEx.plan.excutor.IRuleExecutor;
import net.taltevan.isone.modules.businessruleEx.rule.bean.BusinessRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.ProductLowPriceBuyRule;
import net.taltevan.isone.modules.businessruleEx.rule.bean.Range;

import org.apache.commons.lang.StringUtils;

public class ProductLowPriceBuyExecutor extends GeneralPresentExecutor implements IRuleExecutor{
    @Override
    public RuleResult getRuleResults(BuyOrderOrCart oc, BuyItem item,
                                     BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule)
            throws Exception{

        ProductLowPriceBuyRule r = (ProductLowPriceBuyRule) rule;
        if(!super.checkMinCost(item, r)) return null;

        BigDecimal effectiveAmount = null;
        String rangeType = r.getRangeType();
        String unitName = "";
        // Range type byAmount measures the item's quantity with the piece unit label; any other
        // value measures its total pay price with the currency unit label. The label appears only
        // in the built-in hint text.
        if(rangeType.equals("byAmount")){
            effectiveAmount = item.getNumber();
            unitName = "件";
        }else{
            effectiveAmount = item.getTotalPayPrice();
            unitName = "元";
        }

        LowPriceBuytResult result = new LowPriceBuytResult();
        List<Range> ranges = super.getAmount(effectiveAmount, r.getRanges());
        if(ranges.size() > 0){
            Range r0 = ranges.get(0);
            // Only a first range starting at zero sets the gift count, and intValue truncates any
            // fraction.
            if(r0.getBeginAmount().equals(BigDecimal.ZERO)){
                result.setAmount(r0.getAmount().intValue());
            }
        }

        List<String> messages = new ArrayList<String>();
        // Hints are built only when tiers were returned and no gift count was reached; each range
        // starting above zero adds one line.
        if(ranges.size() > 0 && result.getAmount() == 0){
            // A blank recommend template selects the built-in sentence, which combines the begin
            // amount, the unit label and the gift count. Otherwise {more}, {ruleName} and {amount}
            // in the template are replaced; a template "buy {more} more, get {amount}" with begin
            // 2 and amount 1 becomes "buy 2 more, get 1", with no unit added.
            if(StringUtils.isBlank(rule.getRecommend())){
                for(int i = 0; i < ranges.size(); i++){
                    Range range = ranges.get(i);
                    if(range.getBeginAmount().compareTo(BigDecimal.ZERO) > 0){
                        String message = "再多买 "+range
                                .getBeginAmount().toPlainString()+unitName+", 就能多获得 "+ range.getAmount().toPlainString()+" 件赠品。";
                        messages.add(message);
                    }
                }
            }else{
                for(int i = 0; i < ranges.size(); i++){
                    Range range = ranges.get(i);
                    if(range.getBeginAmount().compareTo(BigDecimal.ZERO) > 0){
                        String message = rule.getRecommend();
                        message = message.replace("{more}", range.getBeginAmount().toPlainString());
                        message = message.replace("{ruleName}", rule.getName());
                        message = message.replace("{amount}", range.getAmount().toPlainString());
                        messages.add(message);
                    }
                }
            }
        }

        // Available presents come from the inherited convert, using the rule's low type and
        // product list keyed to this item and cart.
        result.setAvailablePresents(convert(r.getLowType(), r.getLowPriceBuyProducts(),
                 item.getItemKey(), item.getCartId(), userId, merchantId));
        result.setType(rule.getType());
        result.setRuleId(rule.getId());
        result.setSkuId(item.getSkuId());
        result.setProductId(item.getProductId());
        result.setNeedUserAction(false);
        result.setRule(rule);
        result.setRecommendStrings(messages);
        // A result marked impossible is still returned, so its hints still reach the caller.
        if(result.getAvailablePresents() == null || result.getAmount() == 0){
            result.setImpossible(true);
        }
        return result;
    }
    @Override
    PresentRecord getPresent(List<PresentRecord> presents, PresentRecord present){
       for(PresentRecord presentRecord : presents){
           if(StringUtils.equals(presentRecord.getProductId(), present.getProductId())){
               PresentRecord pr = new PresentRecord();
               pr.setItemId(presentRecord.getItemId());
               pr.setCartId(presentRecord.getCartId());
               pr.setRuleId(presentRecord.getRuleId());
               pr.setNeedChooseSku(presentRecord.isNeedChooseSku());
               pr.setId(presentRecord.getId());
               pr.setProductId(presentRecord.getProductId());
               pr.setSkuId(present.getSkuId());
               pr.setRealSkuId(present.getRealSkuId());
               pr.setName(presentRecord.getName());
               pr.setNumber(present.getNumber());
               pr.setAmount(presentRecord.getAmount());
               pr.setPrice(presentRecord.getPrice());
               pr.setLowType(presentRecord.getLowType());
               return pr;
           }
       }
        return null;
    }

    @Override
    public LowPriceBuytResult applyRuleResult(BuyOrderOrCart oc, BuyItem item,
                                              BuyFlowPlan plan, String merchantId, String userId, BusinessRule rule)
            throws Exception{
        LowPriceBuytResult result = (LowPriceBuytResult) getRuleResults(oc, item, plan, merchantId, userId, rule);
        if(result == null) return null;
        // Without available presents the item is left unchanged, but the result and its hints are
        // still returned.
        if(result.getAvailablePresents() == null) return result;

        // One present priced at zero is attached directly with the whole gift count. This replaces
        // the item's low-price present list rather than adding to it.
        if(result.getAvailablePresents().size() == 1 && result.getAvailablePresents().get(0).
                getPrice().compareTo(BigDecimal.ZERO) == 0){
            item.setLowPricePresents(result.getAvailablePresents());
            for(PresentRecord record : item.getLowPricePresents()){
                record.setNumber(new BigDecimal(result.getAmount()));
            }
        }else{
            // Otherwise the gift count is split over the user's earlier selections for this rule,
            // in their order. Each selection takes the smaller of its chosen number and what is
            // left. With a count of 3 and selections of 2 and 5, the first keeps 2, the second
            // gets 1, and the loop stops with nothing left.
            int leftNum = result.getAmount();
            List<PresentRecord> presents = new ArrayList<PresentRecord>();
            List<PresentRecord> userSelected = getPresentsByRuleId(item.getUserSelectedLowPricePresents(), rule.getId());
            if(userSelected != null){
                for(PresentRecord present : userSelected){
                    PresentRecord p = getPresent(result.getAvailablePresents(), present);
                    if(p != null){
                        if(present.getNumber().intValue() >= leftNum){
                            p.setNumber(new BigDecimal(leftNum));
                        }else{
                            p.setNumber(present.getNumber());
                        }

                        leftNum = leftNum - p.getNumber().intValue();
                        p.setRuleId(rule.getId());
                    }
                    presents.add(p);

                   if(leftNum == 0) break;
                }
            }

            // The unallocated remainder is stored on the result; it equals the full gift count
            // when the user selected nothing for this rule.
            result.setLeftNumber(leftNum);
            List<PresentRecord> records = getPresentRecords(userId, merchantId, item.getItemKey(), item.getCartId(),
                    rule.getId(), presents, item);
            // Records are appended to any existing list here, whereas the single free present
            // branch replaces it.
            if(item.getLowPricePresents() == null){
                item.setLowPricePresents(records);
            }else{
                item.getLowPricePresents().addAll(records);
            }

        }

        return result;
    }

    @Override
    public RuleResult applyRuleResult(BuyOrderOrCart oc, List<BuyItem> items,
                                      BuyFlowPlan plan, String merchantId, String userId,
                                      BusinessRule rule) throws Exception{

        return null;
    }
}

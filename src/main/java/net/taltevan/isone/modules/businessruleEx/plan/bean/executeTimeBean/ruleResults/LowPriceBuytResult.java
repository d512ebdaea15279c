/*
 * Describes a rule that lets the buyer get items at a reduced price. amount is how many items may
 * be bought that way, leftNumber is used only as the {leftNumber} value in the tips template, and
 * availablePresents holds the candidate items.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults;

import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.PresentRecord;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;

import org.apache.commons.lang.StringUtils;

public class LowPriceBuytResult extends RuleResult {
    List<PresentRecord> availablePresents; //备选的，可用的

    int amount;
    int leftNumber;

    public int getLeftNumber() {
        return leftNumber;
    }

    public void setLeftNumber(int leftNumber) {
        this.leftNumber = leftNumber;
    }

    public List<PresentRecord> getAvailablePresents() {
        return availablePresents;
    }

    public void setAvailablePresents(List<PresentRecord> availablePresents) {
        this.availablePresents = availablePresents;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    @Override
    public List<String> getUserFriendlyMessages(){
        List<String> messages=new ArrayList<>();
        // A positive amount gives the granted message; zero or less falls back to
        // getRecommendStrings of RuleResult.
        if(amount>0){
            String msg = getRule().getName() + "，您可以用优惠价购买商品 <span class='lowPriceAmount'>"+amount+"</span> 件" ;
            // A tips template replaces the default text and returns at once, so the parent's
            // messages are not appended in that case. The default text wraps the amount in an HTML
            // span with class lowPriceAmount.
            if(StringUtils.isNotBlank(getRule().getTips())){
                msg = getRule().getTips();
                msg=msg.replace("{ruleName}", getRule().getName());
                msg=msg.replace("{amount}", ""+amount);
                msg=msg.replace("{leftNumber}", ""+leftNumber);
                messages.add(msg);
                return messages;
            }
            messages.add(msg);
            if(super.getUserFriendlyMessages()!=null){
                messages.addAll(super.getUserFriendlyMessages());
            }
            return messages;
        }else{
            return getRecommendStrings();
        }
    }

    @Override
    public String getActionType(){
        return "优惠换购";
    }
}

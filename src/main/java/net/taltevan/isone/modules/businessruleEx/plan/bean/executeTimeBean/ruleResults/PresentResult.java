/*
 * Holds the outcome of a gift rule and turns it into display text. It records how many gift
 * portions were earned, or how much more spending would earn how many. getUserFriendlyMessages
 * picks a branch by amount: a positive amount gives an earned message, and anything else gives a
 * recommendation built from buyMoreAmount and receiveMoreAmount. Each branch uses the rule's own
 * template when one is set, and a fixed sentence otherwise. The returned list always holds exactly
 * one message.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.PresentRecord;
import net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.RuleResult;

import org.tuckey.web.filters.urlrewrite.utils.StringUtils;

public class PresentResult extends RuleResult {
    List<PresentRecord> availablePresents;

    int amount;    // 送多少份赠品

    /**
     * Starts at zero so the recommend branch, which calls toString on it, has a value even if it
     * was never set.
     */
    BigDecimal buyMoreAmount = BigDecimal.ZERO;         // 再购买多少元，才能获得赠品

    BigDecimal receiveMoreAmount = BigDecimal.ZERO;   // 再购买后能获得多少赠品


    public BigDecimal getReceiveMoreAmount() {
        return receiveMoreAmount;
    }

    public void setReceiveMoreAmount(BigDecimal receiveMoreAmount) {
        this.receiveMoreAmount = receiveMoreAmount;
    }

    public BigDecimal getBuyMoreAmount() {
        return buyMoreAmount;
    }

    public void setBuyMoreAmount(BigDecimal buyMoreAmount) {
        this.buyMoreAmount = buyMoreAmount;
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
    public String getActionType() {
        return "赠品";
    }

    @Override
    public List<String> getUserFriendlyMessages() {
        List<String> messages = new ArrayList<String>();
        // Zero or a negative amount means nothing was earned, so the recommend branch runs
        // instead.
        if (amount > 0) {

            if (StringUtils.isBlank(getRule().getTips())) {
                String msg = "您已满足了优惠规则" + getRule().getName() + " 获得了赠品 " + amount + " 份";
                messages.add(msg);
            } else {
                String msg = getRule().getTips();
                // String.replace substitutes every occurrence, e.g. template "{ruleName}:
                // {amount}" with rule name A and amount 2 gives "A: 2".
                msg = msg.replace("{ruleName}", getRule().getName());
                msg = msg.replace("{amount}", "" + amount);
                messages.add(msg);
            }


        }
        else   //  推荐
        {
            if (StringUtils.isBlank(getRule().getRecommend())) {
                String msg = "再购买" + buyMoreAmount + "元，就能获得赠品" + receiveMoreAmount + "份";
                messages.add(msg);
            } else {
                String msg = getRule().getRecommend();
                msg = msg.replace("{ruleName}", getRule().getName());
                // BigDecimal.toString keeps the scale, so a value of 20.00 prints as "20.00"
                // rather than "20".
                msg = msg.replace("{buyMoreAmount}", "" + buyMoreAmount.toString());
                msg = msg.replace("{receiveMoreAmount}", "" + receiveMoreAmount.toString());
                messages.add(msg);
            }


        }
        return messages;
    }
}

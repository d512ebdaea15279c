/*
 * A login behaviour rule that adds a card batch list and an int count to the fields of
 * LoginBehaviorRule, and reports the type code LGC.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.List;

/**
 * 会员登录奖励优惠券: amount cards of the given batches per qualifying login.
 */
public class LoginGiveCardRule extends LoginBehaviorRule {
    List<GeneralObject> cardBatches;
    /**
     * A primitive int, so it reads 0 when never set.
     */
    int amount;

    public List<GeneralObject> getCardBatches() {
        return cardBatches;
    }

    public void setCardBatches(List<GeneralObject> cardBatches) {
        this.cardBatches = cardBatches;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    @Override
    public String getType() {
        return "LGC";
    }
}

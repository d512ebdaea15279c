/*
 * A behaviour rule built on GeneralBehaviorRule rather than LoginBehaviorRule. It has the same
 * card batch list and int count as the login card rule, and its type code is RGC.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.List;

/**
 * 行为规则下的 【用户注册】送卡: amount cards of the given batches.
 */
public class RegisterGiveCardRule extends GeneralBehaviorRule {
    List<GeneralObject> cardBatches;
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
        return "RGC";
    }
}

package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.List;

/**
 * 订单规则下的卡规则: the card batches given or usable per order amount range.
 */
public class OrderCardRule extends GeneralOrderBuyFlowRule {
    List<CardRange> cardRanges;

    public List<CardRange> getCardRanges() {
        return cardRanges;
    }

    public void setCardRanges(List<CardRange> cardRanges) {
        this.cardRanges = cardRanges;
    }
}

package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.util.List;

/**
 * 商品规则下的卡规则: the card batches given or usable per item amount range.
 */
public class ProductCardRule extends GeneralBuyFlowRule {
    List<CardRange> cardRanges;

    public List<CardRange> getCardRanges() {
        return cardRanges;
    }

    public void setCardRanges(List<CardRange> cardRanges) {
        this.cardRanges = cardRanges;
    }
}

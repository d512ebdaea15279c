/*
 * Holds one card as plain properties with no logic: its ids and number, the batch it comes from,
 * its amount and the span in which it takes effect.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults;

import java.math.BigDecimal;

/**
 * A card the buyer holds, as shown and used in the buy flow.
 */
public class Card {
    String cardId;
    String cardNumber;
    String batchId;
    String batchName;
    BigDecimal amount;
    /**
     * Stored apart from amount; setting either leaves the other unchanged, so a caller that
     * changes one must set the other to keep them consistent.
     */
    String amountString;
    long effectedBegin;
    /**
     * Both bounds start at 0 until set, and nothing here checks that effectedBegin is at or before
     * effectedEnd.
     */
    long effectedEnd;

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getAmountString() {
        return amountString;
    }

    public void setAmountString(String amountString) {
        this.amountString = amountString;
    }

    public long getEffectedBegin() {
        return effectedBegin;
    }

    public void setEffectedBegin(long effectedBegin) {
        this.effectedBegin = effectedBegin;
    }

    public long getEffectedEnd() {
        return effectedEnd;
    }

    public void setEffectedEnd(long effectedEnd) {
        this.effectedEnd = effectedEnd;
    }
}

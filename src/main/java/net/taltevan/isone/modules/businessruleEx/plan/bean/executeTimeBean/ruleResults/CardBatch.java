/*
 * Holds the data of one card batch tied to a rule: its id and name, its validity window as long
 * values, face value, usage caps and the cards it contains. Two helpers format the window ends
 * through DateUtil; everything else is plain getters and setters with no further logic.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults;

import java.math.BigDecimal;
import java.util.List;

import net.taltevan.isone.commons.DateUtil;

public class CardBatch {
    String ruleId;
    String id;
    String name;
    /**
     * effectedEnd and effectedBegin are passed unchanged to DateUtil.getShortDate by the string
     * getters below.
     */
    long effectedEnd;//过期时间
    long effectedBegin; //起始时间
    BigDecimal faceValue; // 优惠的金额
    String faceValueString; //显示的面值信息 如$10
    BigDecimal maxUseAmount; // 单张卡最多使用的支付金额 如2张＄１０面值的优惠券，最多使用优惠额度为＄１２，（＄１２＞＄10）
    int usedCount; //最多使用的张数
    /**
     * Starts false, so a batch counts as not effective until setEffected(true) is called.
     */
    boolean effected=false;//是否有效
    /**
     * Stays null until setAllCards is called; nothing in this class creates the list.
     */
    List<Card> allCards;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getEffectedEnd() {
        return effectedEnd;
    }

    public void setEffectedEnd(long effectedEnd) {
        this.effectedEnd = effectedEnd;
    }

    public long getEffectedBegin() {
        return effectedBegin;
    }

    public void setEffectedBegin(long effectedBegin) {
        this.effectedBegin = effectedBegin;
    }

    public BigDecimal getFaceValue() {
        return faceValue;
    }

    public void setFaceValue(BigDecimal faceValue) {
        this.faceValue = faceValue;
    }

    public String getFaceValueString() {
        return faceValueString;
    }

    public void setFaceValueString(String faceValueString) {
        this.faceValueString = faceValueString;
    }

    public BigDecimal getMaxUseAmount() {
        return maxUseAmount;
    }

    public void setMaxUseAmount(BigDecimal maxUseAmount) {
        this.maxUseAmount = maxUseAmount;
    }

    public int getUsedCount() {
        return usedCount;
    }

    public void setUsedCount(int usedCount) {
        this.usedCount = usedCount;
    }

    public boolean isEffected() {
        return effected;
    }

    public void setEffected(boolean effected) {
        this.effected = effected;
    }

    /**
     * An unset effectedEnd is the Java default 0, and that 0 is what gets formatted.
     */
    public String getEffectedEndString(){
        return DateUtil.getShortDate(getEffectedEnd());
    }
    public String getEffectedBeginString(){
        return DateUtil.getShortDate(getEffectedBegin());
    }

    public List<Card> getAllCards() {
        return allCards;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through
     * getAllCards.
     */
    public void setAllCards(List<Card> allCards) {
        this.allCards = allCards;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }
}

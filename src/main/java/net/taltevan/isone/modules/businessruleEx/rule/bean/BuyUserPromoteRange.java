/*
 * Holds one promotion condition measured over a period: periodNumber counts units of period,
 * buyBehavior names what is measured, and amount is the figure to reach. It also holds the
 * customer group the condition is checked for and the group the buyer moves to. It is a plain bean
 * with no logic; FirstBuyRule and OrderCompleteRule each keep a list of them.
 */
package net.taltevan.isone.modules.businessruleEx.rule.bean;

import java.math.BigDecimal;

/**
 * 店主晋升范围  带有周期
 * 结盟商个人劳动月销售额达  5000  或者 月直推货款达  10000 或者月团队达 100000
 */
public class BuyUserPromoteRange {
    //周期
    int periodNumber;
    //秒 天 周 月 千秒 千天  千周 千月
    String period;
    //购物行为
    String buyBehavior;
    //金额
    BigDecimal amount;
    //客户组cId
    String userGroupType = "c_101"; //"会员"
    //	晋升到那个客户组
    String toUserGroupId;

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getBuyBehavior() {
        return buyBehavior;
    }

    public void setBuyBehavior(String buyBehavior) {
        this.buyBehavior = buyBehavior;
    }

    /**
     * periodNumber is a primitive int, so an unset value reads as 0, not null.
     */
    public int getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(int periodNumber) {
        this.periodNumber = periodNumber;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * Returns c_101 until the setter is called; setting null replaces that default, and nothing
     * restores it.
     */
    public String getUserGroupType() {
        return userGroupType;
    }

    public void setUserGroupType(String userGroupType) {
        this.userGroupType = userGroupType;
    }

    public String getToUserGroupId() {
        return toUserGroupId;
    }

    public void setToUserGroupId(String toUserGroupId) {
        this.toUserGroupId = toUserGroupId;
    }

}

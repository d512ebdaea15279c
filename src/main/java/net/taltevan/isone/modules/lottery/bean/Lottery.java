/*
 * Plain bean with getters and setters only: each setter stores its argument as given and each
 * getter returns the stored value or reference, so nothing here validates ranges, counts or group
 * pairs.
 */
package net.taltevan.isone.modules.lottery.bean;

import java.util.Date;
import java.util.List;

/**
 * A lottery, stored as JSON: its awards, the draw range (amount), the points a draw costs and, per
 * member group, how many draws it allows.
 */
public class Lottery {
    String name;
    String ruleType;
    Date createTime;
    /**
     * An int, so it reads 0 when never set, unlike the per-group counts below, which are strings.
     */
    int amount;
    /**
     * The cost per draw is kept as a String, so parsing it into a number falls to the code that
     * reads it.
     */
    String hitAwardIntegral;
    /**
     * Null until set; getAwards returns this same list, so changes made to it change the lottery.
     */
    List<Award> awards;
    /**
     * Five fixed slots, each groupIdN paired with the amountN of the same number; a group beyond
     * the fifth has no slot, and an unused slot stays null.
     */
    String groupId1;
    /**
     * Like the other amountN fields, a String rather than an int, so a blank or non-numeric value
     * is stored as is.
     */
    String amount1;
    String groupId2;
    String amount2;
    String groupId3;
    String amount3;
    String groupId4;
    String amount4;
    String groupId5;
    String amount5;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getHitAwardIntegral() {
        return hitAwardIntegral;
    }

    public void setHitAwardIntegral(String hitAwardIntegral) {
        this.hitAwardIntegral = hitAwardIntegral;
    }

    public List<Award> getAwards() {
        return awards;
    }

    public void setAwards(List<Award> awards) {
        this.awards = awards;
    }

    public String getGroupId1() {
        return groupId1;
    }

    public void setGroupId1(String groupId1) {
        this.groupId1 = groupId1;
    }

    public String getAmount1() {
        return amount1;
    }

    public void setAmount1(String amount1) {
        this.amount1 = amount1;
    }

    public String getGroupId2() {
        return groupId2;
    }

    public void setGroupId2(String groupId2) {
        this.groupId2 = groupId2;
    }

    public String getAmount2() {
        return amount2;
    }

    public void setAmount2(String amount2) {
        this.amount2 = amount2;
    }

    public String getGroupId3() {
        return groupId3;
    }

    public void setGroupId3(String groupId3) {
        this.groupId3 = groupId3;
    }

    public String getAmount3() {
        return amount3;
    }

    public void setAmount3(String amount3) {
        this.amount3 = amount3;
    }

    public String getGroupId4() {
        return groupId4;
    }

    public void setGroupId4(String groupId4) {
        this.groupId4 = groupId4;
    }

    public String getAmount4() {
        return amount4;
    }

    public void setAmount4(String amount4) {
        this.amount4 = amount4;
    }

    public String getGroupId5() {
        return groupId5;
    }

    public void setGroupId5(String groupId5) {
        this.groupId5 = groupId5;
    }

    public String getAmount5() {
        return amount5;
    }

    public void setAmount5(String amount5) {
        this.amount5 = amount5;
    }
}

package net.taltevan.isone.modules.lottery.bean;

/**
 * One prize of a lottery. type is point, card, time, userGroup, other or none; hitPercent is its
 * share of the lottery's draw range; cardBatches is a comma separated list of card batch ids.
 */
public class Award {
    String id;
    String lotteryId;
    String name;
    String description;
    String type;
    int amount;
    int hitPercent;
    String cardBatches;
    String userGroupId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLotteryId() {
        return lotteryId;
    }

    public void setLotteryId(String lotteryId) {
        this.lotteryId = lotteryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getHitPercent() {
        return hitPercent;
    }

    public void setHitPercent(int hitPercent) {
        this.hitPercent = hitPercent;
    }

    public String getCardBatches() {
        return cardBatches;
    }

    public void setCardBatches(String cardBatches) {
        this.cardBatches = cardBatches;
    }

    public String getUserGroupId() {
        return userGroupId;
    }

    public void setUserGroupId(String userGroupId) {
        this.userGroupId = userGroupId;
    }
}

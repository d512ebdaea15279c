/*
 * Describes one grant of cards under a rule: how many are given, which batch is preferred, which
 * batches are alternatives, the card ids picked, and whether the user must act. GiveCardResult
 * reads these records. Records flagged recommend feed hint messages built from moreAmount. All
 * other records are counted into the granted-card summary, and their batch name comes from
 * selectedBatch or else from the joined names of availableBatches.
 */
package net.taltevan.isone.modules.businessruleEx.plan.bean.executeTimeBean.ruleResults;

import java.math.BigDecimal;
import java.util.List;

import net.taltevan.isone.modules.businessruleEx.rule.bean.GeneralObject;

public class CardRecord {

	String ruleId; //表示这个信息是属于哪一个规则的
	int amount; // 赠送数量
    GeneralObject selectedBatch; //优先选择的
    List<GeneralObject> availableBatches; //备选的，可用的
	List<String> selectedCardIds;// 系统选择的卡id


    boolean needUserAction;//是否需要用户参与进一步选择，如果为true,则表示用户可以去进一步选择

    boolean recommend; //是一个推荐的优惠方式
    /**
     * GiveCardResult.getRecommendStrings calls compareTo on this value for each recommended
     * record, so a recommended record needs it set. Only a positive value produces a hint line.
     */
    BigDecimal moreAmount; //多领取的时候，需要增加的总金额
    boolean add;//true 表示增加更好 ，false表示减少

    String ruleType;
    /**
     * Held as a single String rather than a list; its format is whatever the code filling it uses.
     */
    String itemIds;

    String erpPromotionId;

    public String getErpPromotionId() {
        return erpPromotionId;
    }

    public void setErpPromotionId(String erpPromotionId) {
        this.erpPromotionId = erpPromotionId;
    }

    public String getItemIds() {
        return itemIds;
    }

    public void setItemIds(String itemIds) {
        this.itemIds = itemIds;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public boolean isAdd() {
        return add;
    }

    public void setAdd(boolean add) {
        this.add = add;
    }

    public BigDecimal getMoreAmount() {
        return moreAmount;
    }

    public void setMoreAmount(BigDecimal moreAmount) {
        this.moreAmount = moreAmount;
    }

    public boolean isRecommend() {
        return recommend;
    }

    public void setRecommend(boolean recommend) {
        this.recommend = recommend;
    }

    public List<String> getSelectedCardIds() {
        return selectedCardIds;
    }

    /**
     * Stores the given list reference itself, with no copy.
     */
    public void setSelectedCardIds(List<String> selectedCardIds) {
        this.selectedCardIds = selectedCardIds;
    }

    public boolean isNeedUserAction() {
        return needUserAction;
    }

    public void setNeedUserAction(boolean needUserAction) {
        this.needUserAction = needUserAction;
    }

    public GeneralObject getSelectedBatch() {
        return selectedBatch;
    }

    public void setSelectedBatch(GeneralObject selectedBatch) {
        this.selectedBatch = selectedBatch;
    }

    public List<GeneralObject> getAvailableBatches() {
        return availableBatches;
    }

    public void setAvailableBatches(List<GeneralObject> availableBatches) {
        this.availableBatches = availableBatches;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }
}

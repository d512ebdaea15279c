/*
 * Holds the criteria of one delivery-rule search. It has ids and names for the creator, modifier,
 * merchant, region, delivery way and template, plus state flags and free text such as the remark
 * and calculation description. It also holds an array of order types and two time ranges, one for
 * creation and one for modification. Each instance names its search type and query builder through
 * the overrides. Range starts begin at Long.MIN_VALUE and range ends at Long.MAX_VALUE, so an
 * untouched range covers every long value; the strings and the array start null.
 */
package net.taltevan.isone.lucene.search.deliveryrule;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;
import net.taltevan.isone.modules.order.bean.OrderType;

/**
 * Criteria for one search; each set field adds a clause in the query builder. Blank strings, and
 * numbers left at Long.MAX_VALUE / Long.MIN_VALUE, add none.
 */
public class DeliveryRuleSearchArgs extends SearchArgs {
    /**
     * Long.MIN_VALUE as the lower sentinel means the default range reaches every time. With
     * endCreateTime at Long.MAX_VALUE, a create time of 0, or of any other long, falls inside.
     */
    private long beginCreateTime = Long.MIN_VALUE;
    /**
     * Uses the same lower sentinel as beginCreateTime, for the modify-time range, which is
     * independent of the create-time range.
     */
    private long beginModifyTime = Long.MIN_VALUE;
    private String calcDesc;
    private String creatorId;
    private String creatorLoginId;
    private String creatorName;
    private String deliveryTemplateId;
    private String delWayId;
    private String delWayName;
    /**
     * Held as a String, not a boolean, so it carries whatever text is set and starts null.
     */
    private String enableCOD;
    private String enableState;
    /**
     * Setting only this end, for example to 1000, leaves the range as Long.MIN_VALUE to 1000. No
     * check keeps it above beginCreateTime.
     */
    private long endCreateTime = Long.MAX_VALUE;
    private long endModifyTime = Long.MAX_VALUE;
    private String id;
    private String merId;
    private String merName;
    private String modifierId;
    private String modifierLoginId;
    private String modifierName;
    private String name;
    /**
     * An array of enum values; null means none were given.
     */
    private OrderType[] orderTypes;
    private String regionId;
    private String regionName;
    private String remark;

    @Override
    public SearchType getSearchType() {
        return SearchTypes.DELIVERYRULE;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // Obtained from DeliveryRuleQueryBuilder.getInstance on each call.
        return DeliveryRuleQueryBuilder.getInstance();
    }

    public long getBeginCreateTime() {
        return beginCreateTime;
    }

    public void setBeginCreateTime(long beginCreateTime) {
        this.beginCreateTime = beginCreateTime;
    }

    public long getBeginModifyTime() {
        return beginModifyTime;
    }

    public String getCalcDesc() {
        return calcDesc;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorLoginId() {
        return creatorLoginId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getDeliveryTemplateId() {
        return deliveryTemplateId;
    }

    public void setDeliveryTemplateId(String deliveryTemplateId) {
        this.deliveryTemplateId = deliveryTemplateId;
    }

    public String getDelWayId() {
        return delWayId;
    }

    public String getDelWayName() {
        return delWayName;
    }

    public String getEnableCOD() {
        return enableCOD;
    }

    public void setEnableCOD(String enableCOD) {
        this.enableCOD = enableCOD;
    }

    public String getEnableState() {
        return enableState;
    }

    public void setEnableState(String enableState) {
        this.enableState = enableState;
    }

    public long getEndCreateTime() {
        return endCreateTime;
    }

    public void setEndCreateTime(long endCreateTime) {
        this.endCreateTime = endCreateTime;
    }

    public long getEndModifyTime() {
        return endModifyTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMerId() {
        return merId;
    }

    public void setMerId(String merId) {
        this.merId = merId;
    }

    public String getMerName() {
        return merName;
    }

    public String getModifierId() {
        return modifierId;
    }

    public String getModifierLoginId() {
        return modifierLoginId;
    }

    public String getModifierName() {
        return modifierName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public OrderType[] getOrderTypes() {
        return orderTypes;
    }

    /**
     * Keeps the caller's array itself, not a copy, so later writes to that array change these
     * criteria.
     */
    public void setOrderTypes(OrderType[] orderTypes) {
        this.orderTypes = orderTypes;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}

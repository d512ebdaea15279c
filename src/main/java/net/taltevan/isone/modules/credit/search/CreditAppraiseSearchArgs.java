/*
 * Holds the filter values for an appraisal search and ties them to the search client's machinery.
 * getSearchType reports SearchTypes.APPRAISE, and getQueryBuilder hands back the builder from
 * CreditAppraiseQueryBuilder.getInstance, so callers only fill fields and pass the object on.
 * Every filter, including the star ratings and yes/no flags, is kept as a String. The only
 * exception is the creation-time window, held as two longs. The field names line up with the index
 * field names in CreditAppraiseSearchFields, where createTime is the one numeric field.
 */
package net.taltevan.isone.modules.credit.search;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

public class CreditAppraiseSearchArgs extends SearchArgs {

    /**
     * Appraisal id to match; null means the setter was never called.
     */
    private String id;
    private String merchantId;
    private String createUserId;
    private String appraiseObjId;
    private String appraiseObjName;
    private String comment;
    /**
     * Paired with the commentContentNullState index field, which records whether the comment text
     * is empty, rather than matching on comment text itself.
     */
    private String commentContentNullState;
    private String orderId;
    private String orderAliasCode;
    private String apprType;
    /**
     * Kept separate from totalStar; each maps to its own index field (total versus totalStar).
     */
    private String total;
    private String totalStar;
    private String descStar;
    private String serviceStar;
    private String rateStar;
    private String qualityStar;
    private String afterServiceStar;   //售后
    private String effect; //是否显示
    private String waitingCertifyState; //是否为待认证的评论
    private String hasRelAppraise; //是否有关联评价
    /**
     * Picture flag, held as a String like the other flags rather than a boolean.
     */
    private String hasPic;

    /**
     * Defaults to Long.MAX_VALUE, so an unset lower bound can be told apart from any real time by
     * comparing with that value.
     */
    private long createBeginTime = 9223372036854775807L;
    /**
     * Shares the Long.MAX_VALUE default with the begin time; the two bounds are set independently
     * and nothing here checks that begin is not after end.
     */
    private long createEndTime = 9223372036854775807L;

    /**
     * Free-text merchant filter, matched against the merchant_text index field rather than the
     * exact merchantId.
     */
    private String merchantKeyword; //商户字段信息

    @Override
    public SearchType getSearchType() {
        // Fixes which index this argument object searches; changing it would send these appraisal
        // filters to another search type.
        return SearchTypes.APPRAISE;
    }

    @Override
    public QueryBuilder getQueryBuilder() {
        // The builder comes from a static getInstance call instead of being created per argument
        // object.
        return CreditAppraiseQueryBuilder.getInstance();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    public String getAppraiseObjId() {
        return appraiseObjId;
    }

    public void setAppraiseObjId(String appraiseObjId) {
        this.appraiseObjId = appraiseObjId;
    }

    public String getAppraiseObjName() {
        return appraiseObjName;
    }

    public void setAppraiseObjName(String appraiseObjName) {
        this.appraiseObjName = appraiseObjName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCommentContentNullState() {
        return commentContentNullState;
    }

    public void setCommentContentNullState(String commentContentNullState) {
        this.commentContentNullState = commentContentNullState;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderAliasCode() {
        return orderAliasCode;
    }

    public void setOrderAliasCode(String orderAliasCode) {
        this.orderAliasCode = orderAliasCode;
    }

    public String getApprType() {
        return apprType;
    }

    public void setApprType(String apprType) {
        this.apprType = apprType;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getTotalStar() {
        return totalStar;
    }

    public void setTotalStar(String totalStar) {
        this.totalStar = totalStar;
    }

    public String getDescStar() {
        return descStar;
    }

    public void setDescStar(String descStar) {
        this.descStar = descStar;
    }

    public String getServiceStar() {
        return serviceStar;
    }

    public void setServiceStar(String serviceStar) {
        this.serviceStar = serviceStar;
    }

    public String getRateStar() {
        return rateStar;
    }

    public void setRateStar(String rateStar) {
        this.rateStar = rateStar;
    }

    public String getQualityStar() {
        return qualityStar;
    }

    public void setQualityStar(String qualityStar) {
        this.qualityStar = qualityStar;
    }

    public String getAfterServiceStar() {
        return afterServiceStar;
    }

    public void setAfterServiceStar(String afterServiceStar) {
        this.afterServiceStar = afterServiceStar;
    }

    public String getEffect() {
        return effect;
    }

    public void setEffect(String effect) {
        this.effect = effect;
    }

    public String getWaitingCertifyState() {
        return waitingCertifyState;
    }

    public void setWaitingCertifyState(String waitingCertifyState) {
        this.waitingCertifyState = waitingCertifyState;
    }

    public String getHasRelAppraise() {
        return hasRelAppraise;
    }

    public void setHasRelAppraise(String hasRelAppraise) {
        this.hasRelAppraise = hasRelAppraise;
    }

    public long getCreateBeginTime() {
        return createBeginTime;
    }

    /**
     * Units are not converted here; the value is stored exactly as the caller passes it.
     */
    public void setCreateBeginTime(long createBeginTime) {
        this.createBeginTime = createBeginTime;
    }

    public long getCreateEndTime() {
        return createEndTime;
    }

    public void setCreateEndTime(long createEndTime) {
        this.createEndTime = createEndTime;
    }

    public String getHasPic() {
        return hasPic;
    }

    public void setHasPic(String hasPic) {
        this.hasPic = hasPic;
    }

    public String getMerchantKeyword() {
        return merchantKeyword;
    }

    public void setMerchantKeyword(String merchantKeyword) {
        this.merchantKeyword = merchantKeyword;
    }
}

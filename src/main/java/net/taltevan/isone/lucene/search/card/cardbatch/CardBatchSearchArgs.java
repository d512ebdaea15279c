/*
 * Holds the criteria for one card batch search and ties them to the CARDBATCH type and to
 * CardBatchQueryBuilder. Callers set only the fields they want to filter on. CardBatchQueryBuilder
 * treats a blank string or a Long.MAX_VALUE time as no criterion and adds a MUST clause for each
 * other value. String criteria are matched against the text CardBatchDocumentBuilder stored, so
 * flags and numbers must be passed as strings in that same form.
 */
package net.taltevan.isone.lucene.search.card.cardbatch;

import net.taltevan.discovery.search.client.services.QueryBuilder;
import net.taltevan.discovery.search.client.services.SearchArgs;
import net.taltevan.discovery.search.client.services.SearchType;
import net.taltevan.isone.lucene.search.SearchTypes;

public class CardBatchSearchArgs extends SearchArgs {

    /**
     * Read by both buildQuery and buildFilter. A non-blank id restricts results to that exact
     * document id.
     */
    private String id;

    private String cardNumCode;

    private String outerName;

    private String merchantId;

    private String cardBatchType;

    private String cardTypeId;

    /**
     * Exposed as getVirtual and setVirtual, not under the field's own name.
     */
    private String isVirtual;

    private String quantity;

    private String amount;

    private String activated;

    private String frozen;

    private String canceled;

    /**
     * Long.MAX_VALUE marks each time field as unset until a setter replaces it.
     */
    private Long createTime = Long.MAX_VALUE;

    /**
     * effectedBegin_start and effectedBegin_stop bound the batch's effectedBegin time inclusively,
     * and leaving either at Long.MAX_VALUE leaves that side open. Values are epoch milliseconds,
     * since the query builder wraps them in Timestamp before formatting.
     */
    private Long effectedBegin_start = Long.MAX_VALUE;

    private Long effectedBegin_stop = Long.MAX_VALUE;

    /**
     * The same kind of inclusive pair, applied to the effectedEnd time.
     */
    private Long effectedEnd_start = Long.MAX_VALUE;

    private Long effectedEnd_stop = Long.MAX_VALUE;

    public SearchType getSearchType() {
        return SearchTypes.CARDBATCH;
    }

    /**
     * Returns the shared CardBatchQueryBuilder, which casts these args back to this class.
     */
    public QueryBuilder getQueryBuilder() {
        return CardBatchQueryBuilder.getInstance();
    }

    public String getCardNumCode() {
        return cardNumCode;
    }

    public void setCardNumCode(String cardNumCode) {
        this.cardNumCode = cardNumCode;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOuterName() {
        return outerName;
    }

    public void setOuterName(String outerName) {
        this.outerName = outerName;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getCardTypeId() {
        return cardTypeId;
    }

    public void setCardTypeId(String cardTypeId) {
        this.cardTypeId = cardTypeId;
    }

    public String getCardBatchType() {
        return cardBatchType;
    }

    public void setCardBatchType(String cardBatchType) {
        this.cardBatchType = cardBatchType;
    }

    public String getVirtual() {
        return isVirtual;
    }

    public void setVirtual(String virtual) {
        isVirtual = virtual;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getActivated() {
        return activated;
    }

    public void setActivated(String activated) {
        this.activated = activated;
    }

    public String getFrozen() {
        return frozen;
    }

    public void setFrozen(String frozen) {
        this.frozen = frozen;
    }

    public String getCanceled() {
        return canceled;
    }

    public void setCanceled(String canceled) {
        this.canceled = canceled;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public Long getEffectedBegin_start() {
        return effectedBegin_start;
    }

    /**
     * Passing null replaces the Long.MAX_VALUE marker, and the query builder's unboxing comparison
     * then throws NullPointerException. The same holds for the other time setters.
     */
    public void setEffectedBegin_start(Long effectedBegin_start) {
        this.effectedBegin_start = effectedBegin_start;
    }

    public Long getEffectedBegin_stop() {
        return effectedBegin_stop;
    }

    public void setEffectedBegin_stop(Long effectedBegin_stop) {
        this.effectedBegin_stop = effectedBegin_stop;
    }

    public Long getEffectedEnd_start() {
        return effectedEnd_start;
    }

    public void setEffectedEnd_start(Long effectedEnd_start) {
        this.effectedEnd_start = effectedEnd_start;
    }

    public Long getEffectedEnd_stop() {
        return effectedEnd_stop;
    }

    public void setEffectedEnd_stop(Long effectedEnd_stop) {
        this.effectedEnd_stop = effectedEnd_stop;
    }
}

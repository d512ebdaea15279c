/*
 * Holds one balance change of a stored card as a plain bean: the amounts before the change, of the
 * change and after it, the operator, the order alias code, the reason and the time. It does not
 * extend GeneralObject and keeps its own id and merchantId. Nothing here checks that the three
 * amounts agree; any such rule is kept by the code that fills the record.
 */
package net.taltevan.isone.modules.storedcard.bean;

/**
 * 统一储值卡-交易记录: one change of a stored card's balance.
 */
public class SCTransactionRecord {
    String id;
    String objId;
    String merchantId;
    String operatorId;
    String orderAliasCode;
    /**
     * A free string; this class enforces no set of allowed values.
     */
    String transactionType;
    /**
     * The amounts are strings, so each holds whatever decimal text the caller wrote and must be
     * parsed before any arithmetic.
     */
    String transactionAmount;
    String beforeAmount;
    String afterAmount;
    String reason;
    /**
     * Primitive long, so a record whose time was never set reads 0 rather than null.
     */
    long transactionTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public String getOrderAliasCode() {
        return orderAliasCode;
    }

    public void setOrderAliasCode(String orderAliasCode) {
        this.orderAliasCode = orderAliasCode;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getTransactionAmount() {
        return transactionAmount;
    }

    public void setTransactionAmount(String transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public String getBeforeAmount() {
        return beforeAmount;
    }

    public void setBeforeAmount(String beforeAmount) {
        this.beforeAmount = beforeAmount;
    }

    public String getAfterAmount() {
        return afterAmount;
    }

    public void setAfterAmount(String afterAmount) {
        this.afterAmount = afterAmount;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public long getTransactionTime() {
        return transactionTime;
    }

    public void setTransactionTime(long transactionTime) {
        this.transactionTime = transactionTime;
    }
}

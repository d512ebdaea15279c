/*
 * Carries one bank turnover record between storage and callers as a plain bean, where every field
 * has a matching getter and setter with no checks or conversions. The statuses and the clearing
 * day are held as strings, so any format rule for them is kept by the code that sets them, not
 * here.
 */
package net.taltevan.isone.modules.statements.bean;

import java.util.Date;

/**
 * One bank turnover record of a merchant: the bank and gateway, the transaction's type and status
 * and its reconciliation status (names of BankTurnoverState), and the clearing day as yyyyMMdd.
 * objCode is the record's number at the bank and gives the id.
 */
public class BankTurnoverBean {

    /**
     * Stays null until it is set; the bean does not derive it from objCode.
     */
    private String id;
    /**
     * The record's number at the bank; setting it does not change id.
     */
    private String objCode;
    private String merchantId;
    private String bankCode;
    private String bankGateway;
    private String transactionType;
    private String transactionStatus;
    /**
     * Holds a state name as plain text. Nothing here checks it against BankTurnoverState, so a
     * misspelt name is stored as given.
     */
    private String reconciliationStatus;
    /**
     * Kept as text in the fixed-width yyyyMMdd form, so the usual string order of these values
     * matches their day order.
     */
    private String clearingTime;
    /**
     * Set by the caller; the bean does not stamp creation or modification times itself.
     */
    private Date createTime;
    private Date modifyTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjCode() {
        return objCode;
    }

    public void setObjCode(String objCode) {
        this.objCode = objCode;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public String getBankGateway() {
        return bankGateway;
    }

    public void setBankGateway(String bankGateway) {
        this.bankGateway = bankGateway;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(String transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public String getReconciliationStatus() {
        return reconciliationStatus;
    }

    public void setReconciliationStatus(String reconciliationStatus) {
        this.reconciliationStatus = reconciliationStatus;
    }

    public String getClearingTime() {
        return clearingTime;
    }

    public void setClearingTime(String clearingTime) {
        this.clearingTime = clearingTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}

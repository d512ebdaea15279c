/*
 * Holds one blacklist entry as plain properties with no checks; the merchant and card number are
 * stored as given.
 */
package net.taltevan.isone.modules.blacklist.bean;

/**
 * A card number on a merchant's blacklist. createTime 0 means not yet set.
 */
public class Blacklist {

    private String id;
    private String merchantId;
    private String cardNumber;
    /**
     * A long field, so a new entry starts at 0 until setCreateTime is called; its unit is whatever
     * callers pass.
     */
    private long createTime;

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

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}

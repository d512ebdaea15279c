/*
 * Holds one service store's fields as plain get and set properties, with no checks on any value.
 */
package net.taltevan.isone.modules.servicestore.bean;

/**
 * A service store of a merchant. createTime -1 means not yet set; delete marks a removed store.
 */
public class ServiceStoreBean {

    private String id;
    private String merchantId;
    private String storeName;
    /**
     * Starts at -1 rather than 0, so a store whose time was never set can be told apart from a
     * real time; check for -1 before using the value as a time.
     */
    private long createTime = -1L;
    /**
     * A primitive boolean, so a new store starts as not deleted (false) and can never be null.
     */
    private boolean delete;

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

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }
}

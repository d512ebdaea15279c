package net.taltevan.isone.modules.appEditor20.bean;

/**
 * A merchant's collection of app editor pages; the pages are listed under the collection's id.
 */
public class PageCollection {

    private String id;
    private String merchantId;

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
}

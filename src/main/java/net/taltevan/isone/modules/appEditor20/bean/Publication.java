package net.taltevan.isone.modules.appEditor20.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A merchant's publication: the page collections whose pages answer its urls once it is made
 * current.
 */
public class Publication {

    private String id;
    private String merchantId;
    private List<String> pageCollectionIds = new ArrayList<String>();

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

    public List<String> getPageCollectionIds() {
        return pageCollectionIds;
    }

    public void setPageCollectionIds(List<String> pageCollectionIds) {
        this.pageCollectionIds = pageCollectionIds;
    }
}

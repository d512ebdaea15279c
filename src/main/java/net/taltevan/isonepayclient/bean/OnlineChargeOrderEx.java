/*
 * Extends the pay API's charge order with the mall merchant id, so a stored waiting order keeps
 * the key used to load its merchant's config.
 */
package net.taltevan.isonepayclient.bean;

import net.taltevan.is1pay.api.bean.OnlineChargeOrder;

public class OnlineChargeOrderEx extends OnlineChargeOrder {
    String mallMerchantId;

    public String getMallMerchantId() {
        return mallMerchantId;
    }

    public void setMallMerchantId(String mallMerchantId) {
        this.mallMerchantId = mallMerchantId;
    }
}

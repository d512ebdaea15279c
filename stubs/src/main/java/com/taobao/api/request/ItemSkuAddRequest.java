/* Stand-in for the Taobao TOP SDK (not served by Maven Central): only the members this project calls. */
package com.taobao.api.request;

import com.taobao.api.TaobaoRequest;
import com.taobao.api.response.ItemSkuAddResponse;

/**
 * Setters here only store values; the TOP SDK class also hands them to the client through
 * getTextParams.
 */
public class ItemSkuAddRequest implements TaobaoRequest<ItemSkuAddResponse> {

    private Long numIid;
    private String outerId;
    private String price;
    private String properties;
    private Long quantity;

    public void setNumIid(Long numIid) {
        this.numIid = numIid;
    }

    public void setOuterId(String outerId) {
        this.outerId = outerId;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public void setQuantity(Long quantity) {
        this.quantity = quantity;
    }

    public Class<ItemSkuAddResponse> getResponseClass() {
        return ItemSkuAddResponse.class;
    }
}
